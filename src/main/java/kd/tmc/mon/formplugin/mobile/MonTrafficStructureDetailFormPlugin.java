/*
 * Builds a mobile table of fund flow amounts for the selected orgs and date range, grouped by the
 * fund flow item hierarchy, in either the outgoing or the incoming direction. Date changes, org
 * changes and button clicks all end in registerDataHandler. That method registers a new
 * MobTableDataHandler holding the org ids, direction, date range and depth read at that moment,
 * and the view update then runs its handleData. The handler loads journal rows and builds an item
 * tree. It rolls amounts up to the roots, computes change ratios against an earlier period and
 * flattens two or four levels into rows. The page cache key curShowLevel records which depth the
 * switch button currently shows.
 */
package kd.tmc.mon.formplugin.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.mon.formplugin.mobile.daterange.AbstractMobWithDateMobFormPlugin;
import kd.tmc.mon.formplugin.mobile.daterange.DateRange;
import kd.tmc.mon.formplugin.mobile.daterange.DateRangeEnum;
import kd.tmc.mon.formplugin.mobile.daterange.IDateRange;
import kd.tmc.mon.formplugin.mobile.orgview.OrgViewHelper;
import kd.tmc.mon.mobile.business.AmountHandler;
import kd.tmc.mon.mobile.business.FundFlowHelper;

/**
 * 资金流向构成表单插件
 */
public class MonTrafficStructureDetailFormPlugin extends AbstractMobWithDateMobFormPlugin implements IBeforeCreateMobTableColumnsListener {

    /**
     * Control keys of the two direction buttons and the depth toggle; registerListener adds click
     * listeners for all three.
     */
    private static final String COMPO_OUT_BTN = "compooutbtn";
    private static final String COMPO_IN_BTN = "compoinbtn";
    private static final String SWITCH_BTN = "switchbtn";

    /**
     * The same handler is passed to every MobTableDataHandler, so the unit label and the formatted
     * amounts use one unit.
     */
    private AmountHandler amountHandler = AmountHandler.getAmountHandler();

    // 只展示前两层
    private static final int SHOW_TWO_LEVEL = 2;
    //  展示前四层
    private static final int SHOW_FOUR_LEVEL = 4;

    /**
     * Only the custom parameter value "compoin" preselects the incoming direction and restyles the
     * buttons; any other value leaves the model default and the button styles as they are. The
     * handler is registered without an updateView call here.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        String direction = (String) this.getView().getFormShowParameter().getCustomParam("direction");
        if ("compoin".equals(direction)) {
            model.setValue("comporadiovalue", direction);
            this.refreshClickedBtn(COMPO_IN_BTN);
            this.refreshNotClickedBtn(COMPO_OUT_BTN);
        }
        ((Label) getControl("unitlabel")).setText(amountHandler.getUnitAlias());
        registerDataHandler(SHOW_TWO_LEVEL);
    }

    /**
     * A new range always shows two levels, so the switch state is reset to match.
     */
    @Override
    protected void dateRangeChange(IDateRange dateRange) {
        registerDataHandlerThenUpdateView();
        this.resetSwitchBtn();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(COMPO_OUT_BTN, COMPO_IN_BTN, SWITCH_BTN);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (SWITCH_BTN.equals(key)) {
            IPageCache pageCache = getPageCache();
            // A null value means the switch has never been tapped, so it counts as two levels and
            // the first tap moves to four.
            String curShowLevel = pageCache.get("curShowLevel");

            int level = SHOW_FOUR_LEVEL;
            if (curShowLevel == null || Integer.parseInt(curShowLevel) == SHOW_TWO_LEVEL) {
                pageCache.put("curShowLevel", String.valueOf(SHOW_FOUR_LEVEL));
                ((Label) getControl(SWITCH_BTN)).setText(ResManager.loadKDString("查看汇总", "MonTrafficStructureDetailFormPlugin_0", "tmc-mon-mobile"));
            } else {
                level = SHOW_TWO_LEVEL;
                pageCache.put("curShowLevel", String.valueOf(SHOW_TWO_LEVEL));
                ((Label) getControl(SWITCH_BTN)).setText(ResManager.loadKDString("查看明细", "MonTrafficStructureDetailFormPlugin_1", "tmc-mon-mobile"));
            }
            this.registerDataHandler4Switch(level);
        } else if (COMPO_OUT_BTN.equals(key)) {
            // The model value is written before re-registering because registerDataHandler reads
            // comporadiovalue to pick the direction.
            getModel().setValue("comporadiovalue", "compoout");
            registerDataHandlerThenUpdateView();
            refreshClickedBtn(COMPO_OUT_BTN);
            refreshNotClickedBtn(COMPO_IN_BTN);
            this.resetSwitchBtn();
        } else if (COMPO_IN_BTN.equals(key)) {
            getModel().setValue("comporadiovalue", "compoin");
            registerDataHandlerThenUpdateView();
            refreshClickedBtn(COMPO_IN_BTN);
            refreshNotClickedBtn(COMPO_OUT_BTN);
            this.resetSwitchBtn();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // A change of the org field reloads the table with the new org ids and returns to the
        // two-level view.
        if ("orgf7".equals(propName)) {
            registerDataHandlerThenUpdateView();
            this.resetSwitchBtn();
        }
    }

    /**
     * Each call adds one more column listener and one more package-data listener to the table. The
     * handler copies the org ids, direction and date range as they are now, so every model change
     * must come before this call.
     */
    private void registerDataHandler(int showLevel) {
        MobTable mobtable = getControl("mobtableap");
        mobtable.addBeforeCreateMobTableColumnsListener(this);
        Set<Long> orgIds = OrgViewHelper.getOrgIds(getView());
        String direction = (String) getModel().getValue("comporadiovalue");
        MobTableDataHandler mobTableDataHandler = new MobTableDataHandler(this, orgIds, direction, getDateRange(), showLevel, amountHandler);
        mobtable.addMobTablePackageDataHandlerListener(event -> event.setMobTablePackageDataHandler(mobTableDataHandler));
    }

    /**
     * Used for every refresh except the depth switch, and always at two levels; callers pair it
     * with resetSwitchBtn.
     */
    private void registerDataHandlerThenUpdateView() {
        this.registerDataHandler(SHOW_TWO_LEVEL);
        this.getView().updateView("mobtableap");
    }

    /**
     * Same as the method above, but with the depth chosen by the switch button.
     */
    private void registerDataHandler4Switch(int showLevel) {
        this.registerDataHandler(showLevel);
        this.getView().updateView("mobtableap");
    }

    /**
     * Styles the selected direction button with a filled background, light font and zero-width
     * borders on all four sides.
     */
    private void refreshClickedBtn(String key) {
        Map<Object, Object> clickedBorderStyle = new HashMap<>();
        clickedBorderStyle.put("t", "0px");
        clickedBorderStyle.put("r", "0px");
        clickedBorderStyle.put("b", "0px");
        clickedBorderStyle.put("l", "0px");
        Map<String, Object> cssOfClickedBtn = new HashMap<>();
        cssOfClickedBtn.put("bc", "#3F82FF");
        cssOfClickedBtn.put("fc", "#ffffff");
        cssOfClickedBtn.put("s", Collections.singletonMap("b", clickedBorderStyle));
        this.getView().updateControlMetadata(key, cssOfClickedBtn);
    }

    /**
     * Styles the unselected direction button with a white background, grey font and thin grey
     * borders on all four sides.
     */
    private void refreshNotClickedBtn(String key) {
        Map<Object, Object> notClickedBorderStyle = new HashMap<>();
        notClickedBorderStyle.put("t", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("r", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("b", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("l", "0.5px_solid_#CCCCCC");
        Map<String, Object> cssOfNoClickedBtn = new HashMap<>();
        cssOfNoClickedBtn.put("bc", "#ffffff");
        cssOfNoClickedBtn.put("fc", "#666666");
        cssOfNoClickedBtn.put("s", Collections.singletonMap("b", notClickedBorderStyle));
        this.getView().updateControlMetadata(key, cssOfNoClickedBtn);
    }

    /**
     * Keeps the cached level and the button text consistent with a two-level table, so the next
     * tap switches to four levels.
     */
    private void resetSwitchBtn() {
        //日期范围发生变化时, 默认展示两层数据
        this.getPageCache().put("curShowLevel", String.valueOf(SHOW_TWO_LEVEL));
        ((Label) getControl(SWITCH_BTN)).setText(ResManager.loadKDString("查看明细", "MonTrafficStructureDetailFormPlugin_1", "tmc-mon-mobile"));
    }

    /**
     * Holds the query inputs as they were when it was registered; handleData builds the rows from
     * them alone.
     */
    private static class MobTableDataHandler extends MobTablePackageDataHandler {

        private AbstractMobFormPlugin page;
        private Set<Long> orgIds;
        private String direction;
        private DateRange dateRange;
        private int showLevel;
        private AmountHandler amountHandler;

        public MobTableDataHandler(AbstractMobFormPlugin page, Set<Long> orgIds, String direction, DateRange dateRange, int showLevel, AmountHandler amountHandler) {
            this.page = page;
            this.orgIds = orgIds;
            this.direction = direction;
            this.dateRange = dateRange;
            this.showLevel = showLevel;
            this.amountHandler = amountHandler;
        }

        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();

            // 1. 加载数据
            List<Item> sortedRootItem = loadData();

            // 2. 处理无数据时页面调整
            IFormView view = page.getView();
            // A null or empty result from loadData shows the empty placeholder, hides the table
            // panel and returns a result without rows.
            if (!(sortedRootItem == null || sortedRootItem.isEmpty())) {
                view.setVisible(Boolean.FALSE, "defaultflex");
                view.setVisible(Boolean.TRUE, "tablefp");
            } else {
                view.setVisible(Boolean.TRUE, "defaultflex");
                view.setVisible(Boolean.FALSE, "tablefp");
                // 若无数据, 直接结束
                return mobTableHandleResult;
            }

            // 3. 将数据铺平
            ArrayList<Item> orderedItems = new ArrayList<>(32);
            // Depth-first flattening, where each level is prefixed with one more dash. Items below
            // the fourth level are not shown. Renaming the items in place is harmless because
            // loadData builds new Item objects on every call.
            if (SHOW_FOUR_LEVEL == showLevel) {
                for (Item item : sortedRootItem) {
                    orderedItems.add(item);
                    for (Item item2 : item.children) {
                        orderedItems.add(item2);
                        item2.name = ("— " + item2.name);
                        for (Item item3 : item2.children) {
                            item3.name = ("—— " + item3.name);
                            orderedItems.add(item3);
                            // 第四层
                            for (Item item4 : item3.children) {
                                item4.name =("——— " + item4.name);
                                orderedItems.add(item4);
                            }
                        }
                    }
                }
            } else {
                //只展示前两层
                for (Item item : sortedRootItem) {
                    // Two-level view: each root is followed directly by its sorted children;
                    // deeper items are omitted, but their amounts are already included in their
                    // ancestors.
                    orderedItems.add(item);
                    for (Item item2 : item.children) {
                        orderedItems.add(item2);
                        item2.name =  ("— " + item2.name);
                    }
                }
            }

            // 4. 组装数据, 给行赋值
            int index = 1;
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>(orderedItems.size());
            for (Item item : orderedItems) {
                // Row numbers start at 1 and follow the flattened order.
                MobTableRowData rowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                rowData.setValue("item", item.name);
                rowData.setValue("amount", amountHandler.formatAmount(item.amount));
                // The ratio stays null when the item has no counterpart in the earlier period or
                // its earlier amount is zero. A computed value such as 12.50 is shown as "12.50%".
                if (item.ratio == null) {
                    rowData.setValue("ratio", "-");
                } else {
                    rowData.setValue("ratio", item.ratio + "%");
                }
                mobTableRowDataList.add(rowData);
                index++;
            }

            // 5. 设置结果
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);

            return mobTableHandleResult;
        }

        /**
         * For current-month and previous-month spans, and for custom spans inside one calendar
         * month, start moves back one month and middle takes the original start. Other spans leave
         * middle null. A custom range from the 5th to the 20th gives start on the 5th of the
         * previous month, middle on the 5th, and end at midnight on the 21st.
         */
        private List<Item> loadData() {
            // 当前日期范围内, 按资金流水项目统计收款/付款

            // 开始日期
            Date start = dateRange.getStartDate();
            // 结束日期
            LocalDate endLocal = dateRange.getEndDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            Date middle = null;

            if (dateRange.getSpanType().equals(DateRangeEnum.CURRENT_MONTH.getNumber()) || dateRange.getSpanType().equals(DateRangeEnum.PREVIOUS_MONTH.getNumber())) {
                middle = start;
                LocalDate startLocalMonth = start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().minusMonths(1);
                start = Date.from(startLocalMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
            } else if (dateRange.getSpanType().equals(DateRangeEnum.CUSTOM.getNumber())) {
                LocalDate startLocal = start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

                // 在同一月内时, 开始日期前推一个月, 用于计算占比
                if (startLocal.getYear() == endLocal.getYear() && startLocal.getMonthValue() == endLocal.getMonthValue()) {
                    middle = start;
                    start = Date.from(startLocal.minusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
                }
            }
            //时间段要包含当前时间, 结束时间添加一天
            Date end = Date.from(endLocal.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());

            // Outgoing uses the credit amount; any other direction, null included, uses the debit
            // amount.
            String amountField = "compoout".equals(direction) ? "creditamount" : "debitamount";
            // The result holds current-period rows under "dataKey" and comparison rows under
            // "dataKey4Ratio", each grouped by item id.
            HashMap<String, Map<Long, List<DynamicObject>>> dataMap = FundFlowHelper.getBankJournal4TrafficStructure(orgIds, start, middle, end, amountField);

            Map<Long, List<DynamicObject>> data = dataMap.get("dataKey");
            // Returning null tells handleData to show the empty placeholder.
            if (data == null || data.isEmpty()) {
                return null;
            }
            // The item catalogue supplies name, number and parent for ancestors that have no
            // journal rows of their own.
            Map<Object, DynamicObject> fundItems = BusinessDataServiceHelper.loadFromCache("cas_fundflowitem", "id,name,parent", null);
            HashMap<Long, Item> itemMap = createItemMap(data, dataMap.get("dataKey4Ratio"), fundItems, true);
            // Only items with parent id 0 are roots, sorted by item number. Items whose chain
            // never reaches a root are not shown.
            List<Item> sortedRootItem = itemMap.values().stream().filter(e -> e.pid == 0).sorted(Comparator.comparing(a -> a.number)).collect(Collectors.toList());
            return sortedRootItem;
        }

        /**
         * Builds the current-period tree, rolls amounts up and, when data4Ratio is given, attaches
         * change ratios. It recurses once for the comparison period, with null data4Ratio and sort
         * off.
         */
        private HashMap<Long, Item> createItemMap(Map<Long, List<DynamicObject>> data, Map<Long, List<DynamicObject>> data4Ratio, Map<Object, DynamicObject> fundItems, boolean sort) {
            // 1. 将查询到的流水项目按组装
            HashMap<Long, Item> itemMap = new HashMap<>();
            for (Map.Entry<Long, List<DynamicObject>> entry : data.entrySet()) {
                // Rows grouped under item id 0 are dropped.
                if (entry.getKey() == 0) {
                    continue;
                }
                List<DynamicObject> value = entry.getValue();
                // Id, parent, number and name come from the first row of the group; the amount
                // sums all rows through the multi-currency sum.
                DynamicObject first = value.get(0);
                BigDecimal amt = FundFlowHelper.diffCurrencySumMoney(value, amountHandler);
                itemMap.put(entry.getKey(), new Item(entry.getKey(), first.getLong("itemParent"), first.getString("itemNum"), amt, first.getString("itemName")));
            }

            // 2. 构建树结构
            HashSet<Item> loopSet = new HashSet<>(itemMap.values());
            // Climbs one level per round. Each item is attached to its parent. A parent missing
            // from the map is created from the catalogue with a null amount and queued, so its own
            // parent is resolved in the next round. The loop ends when a round creates no new
            // parents. An item whose parent is absent from the catalogue stays unattached.
            while (loopSet.size() > 0) {
                HashSet<Item> newLoopSet = new HashSet<>();
                for (Item item : loopSet) {
                    if (item.pid == 0) {
                        continue;
                    }

                    Item pItem = itemMap.get(item.pid);
                    if (pItem == null) {
                        DynamicObject parent = fundItems.get(item.pid);
                        if (parent == null) {
                            continue;
                        }
                        // A catalogue entry without a parent becomes a root (0); otherwise the
                        // parent's masterid is used as its id.
                        long ppid = parent.getDynamicObject("parent") == null ? 0 : parent.getDynamicObject("parent").getLong("masterid");
                        pItem = new Item(item.pid, ppid, parent.getString("number"), null, parent.getString("name"));
                        itemMap.put(item.pid, pItem);
                        newLoopSet.add(pItem);
                    }
                    pItem.children.add(item);
                }
                loopSet = newLoopSet;
            }

            // 3. 后序遍历, 计算每个项目的金额
            for (Item item : itemMap.values()) {
                // Recursion starts only from the roots, so all reachable amounts are rolled up.
                if (item.pid == 0) {
                    item.amount = getAmount(item, sort);
                }
            }

            // 4. 计算占比
            if (data4Ratio != null && !data4Ratio.isEmpty()) {
                HashMap<Long, Item> itemMap4Ratio = createItemMap(data4Ratio, null, fundItems, false);
                for (Item item : itemMap.values()) {
                    Item item4Ratio = itemMap4Ratio.get(item.id);
                    if (item4Ratio == null || item4Ratio.amount.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // 计算公式  = (itemAmount(本期金额) - item4RatioAmount(上期金额)) * 100 / item4RatioAmount(上期金额)
                    item.ratio = item.amount.subtract(item4Ratio.amount).multiply(new BigDecimal(100)).divide(item4Ratio.amount, 2, RoundingMode.HALF_UP);
                }
            }

            return itemMap;
        }

        /**
         * Post-order sum: the item's own amount (null counts as zero) plus its children's totals.
         * With an own amount of 10 and children of 5 and 7, the total is 22, which is stored back
         * on the item. Leaves return their own amount unchanged.
         */
        private BigDecimal getAmount(Item item, boolean sort) {
            if (item.children.isEmpty()) {
                return item.amount;
            }

            BigDecimal total = item.amount == null ? BigDecimal.ZERO : item.amount;
            for (Item child : item.children) {
                total = total.add(getAmount(child, sort));
            }

            // Children are sorted by number only in the displayed tree; the comparison tree is
            // used just for lookups by id.
            if (sort) {
                item.children.sort(Comparator.comparing(a -> a.number));
            }

            item.amount = total;
            return item.amount;
        }
    }

    /**
     * One tree node. A pid of 0 marks a root. The amount is null for catalogue-only parents until
     * it is rolled up, and the ratio stays null unless a comparison value exists.
     */
    private static class Item {
        private long id;
        private long pid;
        private BigDecimal amount;
        private String number;
        private String name;
        private BigDecimal ratio;
        private ArrayList<Item> children = new ArrayList<>();

        public Item(long id, long pid, String number, BigDecimal amount, String name) {
            this.id = id;
            this.pid = pid;
            this.number = number;
            this.amount = amount;
            this.name = name;
        }
    }
}
