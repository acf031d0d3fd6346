/*
 * Drives a mobile index page that hosts a card layout the user can configure, plus image links to
 * analysis pages. afterCreateNewData calls the parent only when init succeeds in setting up the
 * organisation view and an amount handler for the main entity organisation. The chosen card ids
 * live in a comma-separated user parameter. initContainer falls back to three default cards, or
 * drops ids that CardEnum does not know, and then caches and builds the cards. addCustomCards
 * clears every known card control, inserts one panel per distinct id and saves back the ids that
 * addCard accepted. Changing the organisation or returning from card settings with "refresh"
 * reloads the cached card data.
 */
package kd.tmc.mon.formplugin.mobile.card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.tmc.mon.formplugin.mobile.manager.page.PageShowHelper;
import kd.tmc.mon.mobile.business.AmountHandler;
import kd.tmc.mon.mobile.business.OrgHelper;
import kd.tmc.mon.mobile.business.exception.MONErrorCodeBox;
import kd.tmc.mon.mobile.business.exception.MONException;

public class MonIndexCardFormPlugin extends AbstractContainerFormPlugin {
    public static final String KEY_INDEX_PAGE = "mon_index_card_m";
    /**
     * This action id is passed to the card-setting page and checked again in closedCallBack.
     */
    private static final String CALLBACKID_CUSTOM_CARD = "actionid_custom_card";

    // region super method

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("customcard", "moreimage");
        addClickListeners("stockimage", "trafficimage", "finevaluationimage", "evaluationimage");
        addClickListeners("monitorimage", "billanalysis", "bankcostrenew", "bankbalance");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When init fails, for example when no currency is configured, the parent's
        // afterCreateNewData is skipped entirely.
        boolean success = init();
        if (success) {
            super.afterCreateNewData(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // A new helper is built on every click so it carries the current organisation view and
        // organisation ids.
        PageShowHelper showHelper = new PageShowHelper(this, getOutOrgview(), getOutOrgIds());
        switch (control.getKey()) {
            case "customcard":
                showHelper.jumpToCardSetting(CALLBACKID_CUSTOM_CARD);
                break;

            case "stockimage":
                showHelper.jumpToSubjectCardPage(SubjectEnum.STOCKANALYSIS, "mon_stockanalysis_card", getParams());
                break;
            case "trafficimage":
                showHelper.jumpToSubjectCardPage(SubjectEnum.TRAFFICANALYSIS, "mon_trafficanalysis_card",
                        getParams());
                break;
            case "monitorimage":
                showHelper.jumpToBusinessMonitorPage();
                break;
            case "evaluationimage":
                // Empty tab and date range values are passed here, unlike the rank card, which
                // forwards its own values.
                showHelper.jumpToEvaluationPage("", "");
                break;
            case "finevaluationimage":
                showHelper.jumpToFinEvaluationPage();
                break;
            case "billanalysis":
                showHelper.jumpToSubjectCardPage(SubjectEnum.RECBILLANALYSIS, "mon_billanalysis_tab", getParams());
                break;
            case "bankcostrenew":
                showHelper.jumpToBankCostRenewTimePage();
                break;
            case "bankbalance":
                showHelper.jumpToBankBalancePage();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        if ("orgf7".equalsIgnoreCase(propName)) {
            // The organisation control is reloaded first. refreshCache then receives params whose
            // "orgIds" entry comes from getOutOrgIds.
            loadOrgCustomControl();
            // orgIds在getParam中返回
            refreshCache(getParams());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // The cards are reloaded only when the closed page returned "refresh" and it was the
        // card-setting page.
        if ("refresh".equals(returnData)) {
            if (CALLBACKID_CUSTOM_CARD.equals(closedCallBackEvent.getActionId())) {
                refreshCache(UserParameterHelper.getCustomCard(), getParams());
            }
        }
    }

    // endregion

    // region event method

    @Override
    protected void initContainer() {
        String orgIdsText = getOutOrgIds();
        // Without organisation ids no cards are cached or built.
        if (StringUtils.isEmpty(orgIdsText)) {
            return;
        }

        String formIds = UserParameterHelper.getCustomCard();
        // Null means nothing has been saved yet, so the three default cards are stored. An empty
        // string is not null and goes through adjustCards instead.
        if (formIds == null) {
            formIds = "mon_fundstock_card_m,mon_fundtraffic_card_m,mon_funddist_card_m";
            UserParameterHelper.saveCustomCard(formIds);
        } else {
            formIds = adjustCards(formIds);
        }

        Map<String, String> params = this.getInitParams();
        params.put("orgIds", orgIdsText);
        dataCache(formIds, params);
        buildCard(formIds, params);
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("orgIds", getOutOrgIds());
        return params;
    }

    @Override
    protected void addCustomCards(String formIdsStr, Map<String, String> params) {
        Container cardContainer = this.getView().getControl("cardcontainer");
        // Removes every control named in getCardSet before inserting, so rebuilding does not leave
        // old card panels behind.
        cardContainer.deleteControls(getCardSet().toArray(new String[0]));

        // 加载自定义显示的卡片
        if (StringUtils.isNotEmpty(formIdsStr)) {
            String[] formIds = formIdsStr.split(",");
            // The LinkedHashSet removes duplicate ids and keeps the first-seen order, so "a,b,a"
            // becomes a, b.
            LinkedHashSet<String> cardSet = new LinkedHashSet<>(Arrays.asList(formIds));
            StringJoiner stringJoiner = new StringJoiner(",");

            // One FlexPanelAp is reused for all cards. Only its key changes before each
            // createControl.
            FlexPanelAp flex = new FlexPanelAp();
            flex.setGrow(0);
            flex.setShrink(0);
            flex.setRadius("8px");
            int i = 0;
            for (String formId : cardSet) {
                // Blank ids are skipped without advancing the insertion index i.
                if (StringUtils.isNotBlank(formId)) {
                    ArrayList<Map<String, Object>> list = new ArrayList<>(1);
                    flex.setKey(formId);
                    list.add(flex.createControl());
                    // The panel is inserted before addCard runs, but only ids for which addCard
                    // returns true are joined into the saved string.
                    cardContainer.insertControls(i++, list);
                    boolean flag = addCard(formId, params);
                    if (flag) {
                        stringJoiner.add(formId);
                    }
                }
            }
            String curFormIdsStr = stringJoiner.toString();
            // The user parameter is rewritten only when the kept ids differ from the input, for
            // example after dropping a duplicate or a rejected card.
            if (!StringUtils.equals(curFormIdsStr, formIdsStr)) {
                UserParameterHelper.saveCustomCard(curFormIdsStr);
            }
        }

    }

    protected Set<String> getCardSet() {
        return CardEnum.toSet();
    }

    /**
     * 初始化，显示orgview控件，拿取登录组织
     *
     * @return boolean: true表示成功；false表示初始化失败
     */
    private boolean init() {
        boolean inited = initOrgviewAndOrg();
        if (inited) {
            // The amount handler is requested for the main entity among the permitted
            // organisations. A missing-currency error leads to the error page and a false result,
            // and any other MONException is rethrown.
            long mainEntityOrgId = OrgHelper.getMainEntityOrgId(OrgHelper.getPermOrgs());
            try {
                AmountHandler.getAmountHandler(mainEntityOrgId);
            } catch (MONException e) {
                if (MONErrorCodeBox.NO_CURRENCY.match(e)) {
                    // 无币种配置时直接跳转至错误页
                    showErrorPage(e.getMessage());
                    return false;
                }
                throw e;
            }

            loadOrgCustomControl();
        }
        return inited;
    }

    /**
     * 若带参的key找不到，移除他
     *
     * @param formIds 卡片字符串
     * @return 校正后的卡片字符串
     */
    private String adjustCards(String formIds) {
        Set<String> toSet = CardEnum.toSet();
        String[] split = formIds.split(",");
        // Keeps only ids known to CardEnum, in their stored order. An unknown id among valid ones
        // is dropped, and the shorter string is saved.
        String adjustFormIds = Stream.of(split).filter(toSet::contains).collect(Collectors.joining(","));
        if (!formIds.equals(adjustFormIds)) {
            UserParameterHelper.saveCustomCard(adjustFormIds);
        }
        return adjustFormIds;
    }

    // endregion

}
