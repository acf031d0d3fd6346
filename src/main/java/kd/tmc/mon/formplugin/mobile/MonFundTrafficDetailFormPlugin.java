/*
 * Builds a mobile list of fund movements for chosen bank accounts. The list merges bank
 * transaction details ("bei_transdetail") with bank journal entries ("cas_bankjournal"). When the
 * form's data is created, the plugin reads account ids and a JSON screen condition from the show
 * parameters. It queries both sources through FundFlowHelper, filtering by organization, date
 * range, counterparty and description, then applies an amount range in memory. It sorts the rows
 * newest first and writes them into the card entry, or shows a placeholder picture when nothing
 * remains. Each row stores its id and source entity name, so a row click can open the matching
 * journal page.
 */
package kd.tmc.mon.formplugin.mobile;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.mon.formplugin.mobile.bo.ScreenConditionInfo;
import kd.tmc.mon.formplugin.mobile.daterange.DateRange;
import kd.tmc.mon.formplugin.mobile.manager.page.PageShowHelper;
import kd.tmc.mon.formplugin.mobile.orgview.OrgViewHelper;
import kd.tmc.mon.mobile.business.BankAccountHelper;
import kd.tmc.mon.mobile.business.FundFlowHelper;
import kd.tmc.mon.mobile.business.PicUrlHelper;
import kd.tmc.mon.mobile.utils.DateUtils;

public class MonFundTrafficDetailFormPlugin extends AbstractBasicFormPlugin implements RowClickEventListener {
    /**
     * One key names the grid control, the model's entry rows and the entry that row clicks are
     * matched against.
     */
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached only when the view actually contains the entry control.
        AbstractGrid entryentity = this.getView().getControl(ENTRY);
        if(entryentity != null) {
            entryentity.addRowClickListener(this);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The cast assumes row clicks come from a card entry.
        CardEntry source = (CardEntry) evt.getSource();
        IDataModel model = this.getModel();
        if (ENTRY.equals(source.getEntryKey())) {
            // The id and entityname read here were written by afterCreateNewData, so the journal
            // page learns both the record and which of the two entities it belongs to.
            int rowIndex = model.getEntryCurrentRowIndex(ENTRY);
            Object id = model.getValue("id", rowIndex);
            String entityname = (String) model.getValue("entityname", rowIndex);
            new PageShowHelper(this).jumpToFundTrafficJournalPage(id, entityname);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Starts in the "has data" layout; loadNoDataFp switches back to the placeholder if no
        // rows survive filtering.
        loadDataFp();
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String accountBankIds = (String) formShowParameter.getCustomParam("accountBankIds");
        String screenConditionJson = (String) this.getView().getFormShowParameter().getCustomParam(ScreenConditionInfo.SCREEN_CONDITION_PARAMETER);
        ScreenConditionInfo screenConditionInfo = JSON.parseObject(screenConditionJson,
                ScreenConditionInfo.class);
        DateRange dateRange = screenConditionInfo.getDateRange();
        Date beginDate = dateRange.getStartDate();
        Date endDate = dateRange.getEndDate();
        String oppUnit = screenConditionInfo.getOppUnit();
        String description = screenConditionInfo.getDescription();
        BigDecimal amountStart = screenConditionInfo.getAmountStart();
        BigDecimal amountEnd = screenConditionInfo.getAmountEnd();
        // The parameter is a comma-separated id list, for example "12,34" becomes the set {12,
        // 34}; each part must parse as a long.
        Set<Long> accountBankIdSet = Stream.of(accountBankIds.split(",")).map(Long::parseLong).collect(Collectors.toSet());
        Set<Long> orgIdSet = OrgViewHelper.getOrgIds(this.getView());
        List<DynamicObject> bankAccounts = BankAccountHelper.getBankAccounts(accountBankIdSet);
        // bank transaction details alias their fields to the journal's field names; debit and credit are aliased crosswise
        String beiFields = "id," +
                "currency.amtprecision amtprecision, " +
                "currency.sign sign," +
                "bizdate bookdate," +
                "biztime," +
                "accountbank.name," +
                "debitamount creditamount,creditamount debitamount," +
                "oppunit," +
                "oppbanknumber oppacctnumber," +
                "description," +
                "accountbank.bankaccountnumber bankaccountnumber," +
                "accountbank.bank.bank_cate.logo banklogo, " +
                "'bei_transdetail' entityname";

        // The upper bound is strict against the day after endDate, so records dated on the end
        // date itself still pass.
        QFilter beiFilters = new QFilter("company", "in", orgIdSet)
                .and(new QFilter("bizdate", ">=", beginDate))
                .and(new QFilter("bizdate", "<", DateUtils.getNextDay(endDate, 1)));

        // The counterparty text may match either the counterparty name or its bank number, so the
        // two likes are OR-ed inside a single AND condition.
        if (StringUtils.isNotBlank(oppUnit)) {
            beiFilters.and(new QFilter("oppunit", "like", "%" + oppUnit + "%").or(new QFilter("oppbanknumber", "like", "%" + oppUnit + "%")));
        }
        if (StringUtils.isNotBlank(description)) {
            beiFilters.and(new QFilter("description", "like", "%" + description + "%"));
        }
        // Journal fields keep their own names, so only the literal entityname column marks these
        // rows apart from transaction details.
        String casFields = "id," +
                "currency.amtprecision amtprecision, " +
                "currency.sign sign," +
                "bookdate," +
                "accountbank.name," +
                "debitamount,creditamount," +
                "oppunit," +
                "oppacctnumber," +
                "description," +
                "accountbank.bankaccountnumber bankaccountnumber," +
                "accountbank.bank.bank_cate.logo banklogo, " +
                "'cas_bankjournal' entityname";

        // The journal filters on "org" where transaction details use "company", but both take the
        // same organization id set.
        QFilter casFilters = new QFilter("org", "in", orgIdSet)
                .and(new QFilter("bookdate", ">=", beginDate))
                .and(new QFilter("bookdate", "<", DateUtils.getNextDay(endDate, 1)));
        if (StringUtils.isNotBlank(oppUnit)) {
            casFilters.and(new QFilter("oppunit", "like", "%" + oppUnit + "%").or(new QFilter("oppacctnumber", "like", "%" + oppUnit + "%")));
        }
        if (StringUtils.isNotBlank(description)) {
            casFilters.and(new QFilter("description", "like", "%" + description + "%"));
        }
        // Each source gets its own field list and filter array; how the two result sets are
        // combined happens inside FundFlowHelper.
        List<DynamicObject> tradeDetails = FundFlowHelper.getTradeDetails(bankAccounts, casFields,
                beiFields,
                casFilters.toArray(),
                beiFilters.toArray());
        if (!CollectionUtils.isEmpty(tradeDetails)) {
            // A row's amount is credit plus debit, with nulls counted as zero, and it must be at
            // least amountStart (null means zero). The upper bound applies only when amountEnd is
            // set and not below the start. With start 100 and end 500, 300 passes and 600 fails.
            // With start 100 and end 50, the end is ignored and 600 passes. When nothing was
            // found, this filtering is skipped.
            tradeDetails = tradeDetails.stream().filter(detail -> {
                BigDecimal creditAmount = detail.getBigDecimal("creditamount");
                BigDecimal debitAmount = detail.getBigDecimal("debitamount");
                BigDecimal sum = BigDecimal.ZERO;
                sum = sum.add(creditAmount == null ? BigDecimal.ZERO : creditAmount);
                sum = sum.add(debitAmount == null ? BigDecimal.ZERO : debitAmount);
                boolean amountValidated = sum.compareTo(amountStart == null ? BigDecimal.ZERO : amountStart) >= 0;

                if (amountValidated && amountEnd != null && amountEnd.compareTo(amountStart == null ? BigDecimal.ZERO : amountStart) >= 0) {
                    amountValidated = sum.compareTo(amountEnd) <= 0;
                }
                return amountValidated;
            }).collect(Collectors.toList());
        }
        if (tradeDetails.isEmpty()) {
            loadNoDataFp();
            return;
        }
        // Sorts newest first: transaction details compare by biztime and journal rows by bookdate.
        // A row with no date sorts ahead of any dated row.
        tradeDetails.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject v1, DynamicObject v2) {
                Date d1 = getCompareTime(v1);
                Date d2 = getCompareTime(v2);
                if (d1 == null) {
                    return d2 == null ? 0 : -1;
                }
                if (d2 == null) {
                    return 1;
                }
                return d2.compareTo(d1);
            }

            private Date getCompareTime(DynamicObject dynamicObject) {
                String entityname = dynamicObject.getString("entityname");
                if ("bei_transdetail".equals(entityname)) {
                    return dynamicObject.getDate("biztime");
                }
                return dynamicObject.getDate("bookdate");
            }
        });
        // Old rows are cleared so a rebuilt view does not keep stale entries.
        model.deleteEntryData(ENTRY);
        int dataSize = tradeDetails.size();
        ((Label) this.getControl("counttext")).setText(String.valueOf(dataSize));
        // All rows are created in one batch between beginInit and endInit. Entry row i therefore
        // lines up with tradeDetails index i of the sorted list.
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY, dataSize);
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY);
        DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        DateFormat dateTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        for (int i = 0; i < dataSize; i++) {

            DynamicObject entry = entryEntity.get(i);
            DynamicObject tradeDetail = tradeDetails.get(i);
            entry.set("id", tradeDetail.get("id"));
            entry.set("entityname", tradeDetail.get("entityname"));

            String entityname = tradeDetail.getString("entityname");
            // Transaction details show date and time from biztime, while journal rows show only
            // the date from bookdate. A null value leaves the date cell unset.
            if ("bei_transdetail".equals(entityname)) {
                if (tradeDetail.getDate("biztime") != null) {
                    entry.set("date", dateTimeFormat.format(tradeDetail.getDate("biztime")));
                }
            } else {
                if (tradeDetail.getDate("bookdate") != null) {
                    entry.set("date", dateFormat.format(tradeDetail.getDate("bookdate")));
                }
            }

            // The initiator and counterparty labels come from localized format strings with the
            // value as their only argument.
            entry.set("name", String.format(ResManager.loadKDString("发起方：%1$s", "MonFundTrafficDetailFormPlugin_2", "tmc-mon-mobile"),tradeDetail.get("accountbank.name")));
            entry.set("bankaccountnumber", tradeDetail.get("bankaccountnumber"));
            entry.set("amount", convert(tradeDetail));
            entry.set("oppunit", String.format(ResManager.loadKDString("对手方：%1$s", "MonFundTrafficDetailFormPlugin_3", "tmc-mon-mobile"),tradeDetail.get("oppunit")));
            entry.set("oppacctnumber", tradeDetail.get("oppacctnumber"));
            entry.set("description", tradeDetail.get("description"));
            String banklogo = tradeDetail.getString("banklogo");
            // With no bank logo, the logo cell gets the literal text "null" instead of a URL.
            if (!StringUtils.isEmpty(banklogo)) {
                entry.set("logo", formatterIconUrl(banklogo));
            } else {
                entry.set("logo", "null");
            }
        }
        model.endInit();
        getView().updateView(ENTRY);
    }

    private void loadDataFp() {
        getView().setVisible(Boolean.TRUE, ENTRY);
        getView().setVisible(Boolean.FALSE, "defaultpicturefp");
    }

    private void loadNoDataFp() {
        getView().setVisible(Boolean.FALSE, ENTRY);
        getView().setVisible(Boolean.TRUE, "defaultpicturefp");
    }

    /**
     * A non-empty path is resolved to a full URL by PicUrlHelper; an empty or null value is
     * returned unchanged.
     */
    private static String formatterIconUrl(String url) {
        if (StringUtils.isNotEmpty(url)) {
            return PicUrlHelper.getRealPath(url);
        }
        return url;
    }
    /**
     * Turns a row into a signed display amount. A non-zero debit gives "+" and the debit. A zero
     * debit gives "-" and the credit; for example, debit 0 and credit 250 yields "-" followed by
     * 250 formatted with the row's currency sign and precision. For transaction detail rows,
     * debitamount here holds the source's credit column because of the crosswise aliases.
     */
    private String convert(DynamicObject bankJournal) {
        BigDecimal debitAmount = bankJournal.getBigDecimal("debitamount");
        BigDecimal creditAmount = bankJournal.getBigDecimal("creditamount");
        String sign = "+";
        BigDecimal amount = debitAmount;
        if (debitAmount.compareTo(BigDecimal.ZERO) == 0) {
            sign = "-";
            amount = creditAmount;
        }
        return sign + amountHandler.formatAmountWithoutUnitConvert(bankJournal.getString("sign"),
                bankJournal.getInt("amtprecision"), amount);
    }
}
