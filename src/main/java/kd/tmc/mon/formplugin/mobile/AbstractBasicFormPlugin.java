package kd.tmc.mon.formplugin.mobile;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.tmc.mon.formplugin.mobile.orgview.OrgViewHelper;
import kd.tmc.mon.mobile.business.AmountHandler;

/**
 * 页面基类：用户的金额处理器、所选组织和未维护汇率的提示
 */
public class AbstractBasicFormPlugin extends AbstractMobFormPlugin {

    /**
     * Fetched once for each plugin instance; showExchangeRateException reads the currency and the
     * rate table from it.
     */
    protected AmountHandler amountHandler = AmountHandler.getAmountHandler();

    /**
     * 页面有组织时为 true；有组织选择的页面由先于本插件的 OrgViewProcessPlugin 设置组织视图和组织
     */
    protected boolean initOrgviewAndOrg() {
        return !getOrgIds().isEmpty();
    }

    protected Set<Long> getOrgIds() {
        return OrgViewHelper.getOrgIds(this.getView());
    }

    /**
     * All currencies without a rate go into one message, joined by commas, e.g. "欧元,日元". The
     * currency and the rate table must both be non-null, or getString throws NullPointerException.
     */
    protected void showExchangeRateException(List<String> noExchangeRateCurrency) {
        DynamicObject currencyObj = amountHandler.getCurrency();
        DynamicObject exchangeRateTable = amountHandler.getExratetable();
        String currencyDesc = String.join(",", noExchangeRateCurrency);
        String errMsg = String.format(ResManager.loadKDString("请在%1$s中维护%2$s到%3$s的汇率。", "AbstractCardFormPlugin_10", "tmc-mon-mobile"), exchangeRateTable.getString("name"), currencyDesc, currencyObj.getString("name"));
        this.getView().showErrorNotification(errMsg);
    }
}
