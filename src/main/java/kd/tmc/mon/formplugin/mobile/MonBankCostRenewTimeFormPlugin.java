/*
 * Fills a card list with the latest balance update time for each financial institution in the
 * user's organizations. The "sourcePage" custom parameter picks the data source: FROM_A when the
 * card is opened from mon_index_card_m, BY_PARAM otherwise. afterCreateNewData either fills
 * entryentity or stores an "isEmpty" flag in the page cache, and afterBindData reads that flag to
 * hide either the grid or the empty panel, so the two events must run in that order.
 */
package kd.tmc.mon.formplugin.mobile;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.mon.mobile.business.AccountBalanceHelper;
import kd.tmc.mon.mobile.enums.BankAccountDataSourceEnum;

/**
 * 银行信息维护最近更新时间卡片插件
 */
public class MonBankCostRenewTimeFormPlugin extends AbstractBasicFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 根据来源页面确定账户数据来源
		BankAccountDataSourceEnum dataSourceEnum;
		if ("mon_index_card_m".equals(getView().getFormShowParameter().getCustomParam("sourcePage"))) {
			dataSourceEnum = BankAccountDataSourceEnum.FROM_A;
		} else {
			dataSourceEnum = BankAccountDataSourceEnum.BY_PARAM;
		}
		Set<Long> orgIds = getOrgIds();
		Collection<DynamicObject> latelyBankBalanceRenewInfo =
				AccountBalanceHelper.achieveLatelyBankBalanceRenewInfo(orgIds, dataSourceEnum);
		if (CollectionUtils.isEmpty(latelyBankBalanceRenewInfo)) {
			// The page cache carries the empty state to afterBindData, where the panels are
			// toggled.
			getPageCache().put("isEmpty", "true");
		} else {
			initializeCardEntry(latelyBankBalanceRenewInfo);
		}

	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		judgeAndSetEmptyData();
	}

	// 初始化卡片列表
	private void initializeCardEntry(Collection<DynamicObject> latelyBankBalanceRenewInfo) {
		// 设置单据体
		IDataModel model = this.getModel();
		model.deleteEntryData("entryentity");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		model.beginInit();
		model.batchCreateNewEntryRow("entryentity", latelyBankBalanceRenewInfo.size());
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		DynamicProperty sequence = entryEntity.getDynamicObjectType().getProperty("sequence");
		DynamicProperty finOrgName = entryEntity.getDynamicObjectType().getProperty("finorgname");
		DynamicProperty renewTime = entryEntity.getDynamicObjectType().getProperty("renewtime");
		int index = 0;
		for (DynamicObject bankBalance : latelyBankBalanceRenewInfo) {
			// index is incremented before it is written, so sequence numbers start at 1: the first
			// row gets 1 and the second gets 2.
			DynamicObject entry = entryEntity.get(index++);
			sequence.setValue(entry, index);
			finOrgName.setValue(entry, bankBalance.getString("finorgname"));
			// The update time is stored as formatted text, for example "2023-05-01 08:30:00",
			// using the pattern above.
			renewTime.setValue(entry, simpleDateFormat.format(bankBalance.getDate("modifytime")));
		}
		model.endInit();
	}
	private void judgeAndSetEmptyData() {
		// Exactly one of the two areas is hidden: the grid when there is no data, otherwise the
		// empty panel.
		if ("true".equals(getPageCache().get("isEmpty"))) {
			// 若数据为空，直接做界面空标签直接展示
			getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
		} else {
			getView().setVisible(Boolean.FALSE, new String[]{"emptyflex"});
		}
	}
}
