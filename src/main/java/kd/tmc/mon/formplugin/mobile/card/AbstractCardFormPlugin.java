/*
 * Base plugin for mobile card forms that drives a custom popover menu and the actions it offers.
 * The client first sends a "PlatformInfo" event. The reported platform id is kept in the page
 * cache, and the menu is built from it and from the user's comma-separated list of home-page
 * cards. A later "click" event from the same control either shares the card through a client
 * command, or adds or removes this form's id in that list, then pushes the menu again and
 * refreshes the home page. The page cache key data_status, written by the load methods, decides
 * whether sharing fills in subclass data or "no data" text.
 */
package kd.tmc.mon.formplugin.mobile.card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.url.UrlService;
import kd.tmc.mon.formplugin.mobile.AbstractBasicFormPlugin;
import kd.tmc.mon.formplugin.mobile.OpLogUtil;
import kd.tmc.mon.formplugin.mobile.daterange.DateRange;
import kd.tmc.mon.formplugin.mobile.daterange.DateRangeEnum;
import kd.tmc.mon.formplugin.mobile.orgview.OrgViewHelper;
import kd.tmc.mon.mobile.business.SystemParamHelper;

public class AbstractCardFormPlugin extends AbstractBasicFormPlugin {

    /**
     * Key of the popover control; customEvent ignores events from every other control.
     */
    public final static String CONTROLID_CC_POPOVER = "cc_icon_popover";
    public final static String TITLE_LABEL = "titlelabel";
    /**
     * Page cache key for the platform id sent by the client; it holds an empty string when the
     * client sent none.
     */
    private final static String RUN_ON_PLATFORM = "RUN_ON_PLATFORM";
    private final static String POPOVER_MENU_SHARE = "SHARE";
    private final static String POPOVER_MENU_CARD_MANAGER = "CARD_MANAGER";

    /**
     * Values carried back in a click's customer_params that choose between adding and removing the
     * card.
     */
    private final static String CARD_MANAGER_CP_ADD = "ADD";
    private final static String CARD_MANAGER_CP_REMOVE = "REMOVE";
    // 是否取到数据
    protected final static String CARD_DATA_STATUS = "data_status";
    /**
     * Label that shows the "no data" or "maintain exchange rate" text.
     */
    protected final static String CARD_DEFAULT_TEXT = "defaultlabel";
    

    /**
     * The two branches test different event names, so at most one of them runs for a given event.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventName = e.getEventName();
        if(CONTROLID_CC_POPOVER.equals(key) && "PlatformInfo".equals(eventName)){
            String eventArgs = e.getEventArgs();
            Map<String,String> platformInfo = SerializationUtils.fromJsonString(eventArgs,Map.class);
            // A missing platformId is stored as "", which later keeps the share entry out of the
            // menu.
            String platformId = platformInfo.getOrDefault("platformId","");
            this.getPageCache().put(RUN_ON_PLATFORM,platformId);
            // The menu is built only here, after the platform is known, because the share entry
            // depends on it.
            customPopoverMenu();
        }
        
        // 统一处理点击菜单事件
        if(CONTROLID_CC_POPOVER.equals(key) && "click".equals(eventName)){
            String eventArgs = e.getEventArgs();
            Map<String,String> popoverInfo = SerializationUtils.fromJsonString(eventArgs,Map.class);
            // A missing id becomes "" and matches no menu entry, so the click does nothing.
            String id = popoverInfo.getOrDefault("id","");
            // 处理分享点击事件
            if(id.equals(POPOVER_MENU_SHARE)){
                shareToYzj();
            }
            // 处理菜单点击事件
            if(id.equals(POPOVER_MENU_CARD_MANAGER)){
                // This card's form id is the entry that is added to or removed from the home-page
                // list.
                String formId = this.getView().getFormShowParameter().getFormId();
                String customerParams = popoverInfo.getOrDefault("customer_params","");
                // 放到首页
                if(CARD_MANAGER_CP_ADD.equals(customerParams)){
                    addCardToIndex(formId);
                }

                // 从首页移除
                if(CARD_MANAGER_CP_REMOVE.equals(customerParams)){
                    removeCardFromIndex(formId);
                }
            }
        }
    }


    private void customPopoverMenu() {
        HashMap<String,Object> data = new HashMap<>();
        List<Object> menuDatas = createMenuData();
        data.put("menus",menuDatas);
        // A fresh timestamp makes each pushed property map differ from the one before, even when
        // the menus are unchanged.
        data.put("datetime", String.valueOf(new Date().getTime()));
        CustomCtrlPropHelper.setCustomCtrlProp(this.getView(),CONTROLID_CC_POPOVER,data,Boolean.TRUE);
    }

    /**
     * Returns an empty list on a share page. For example, with platform "yzj", saved cards "a,b"
     * and form id "b", it returns a share entry followed by a REMOVE entry.
     */
    public List<Object> createMenuData(){
        List<Object> menus = new ArrayList<>();
        String customCards = UserParameterHelper.getCustomCard();
        String platformId = getPageCache().get(RUN_ON_PLATFORM);
        String formId = this.getView().getFormShowParameter().getFormId();
        if(!isSharePage()){
            if("yzj".equals(platformId)){
                menus.add(createSingleMenuData(POPOVER_MENU_SHARE, ResManager.loadKDString("分享", "AbstractCardFormPlugin_2", "tmc-mon-mobile"),"cp"));
            }
            // 添加到首页 OR 从首页移除
            if(customCards !=null && Arrays.asList(customCards.split(",")).contains(formId)){
                menus.add(createSingleMenuData(POPOVER_MENU_CARD_MANAGER, ResManager.loadKDString("移出首页", "AbstractCardFormPlugin_3", "tmc-mon-mobile"), CARD_MANAGER_CP_REMOVE));
            }else{
                menus.add(createSingleMenuData(POPOVER_MENU_CARD_MANAGER, ResManager.loadKDString("放到首页", "AbstractCardFormPlugin_4", "tmc-mon-mobile"), CARD_MANAGER_CP_ADD));
            }
        }
        return  menus;
    }

    public Map<String,String> createSingleMenuData(String id,String name,String cp){
        Map<String,String> map = new LinkedHashMap<>();
        map.put("id",id);
        map.put("name",name);
        map.put("customer_params",cp);
        return map;
    }

    /**
     * For example, a saved list "a,b" with id "b" becomes "a,b": the LinkedHashSet drops the
     * duplicate and keeps the first-seen order. A blank list becomes just the id.
     */
    private void addCardToIndex(String cardFormId){
        String customCards = UserParameterHelper.getCustomCard();
        if(StringUtils.isBlank(customCards)){
            customCards = cardFormId;
        }else{
            List<String> customCardList = Arrays.stream(customCards.split(",")).collect(Collectors.toList());
            customCardList.add(cardFormId);
            customCards = String.join(",", new LinkedHashSet<>(customCardList));
        }
        UserParameterHelper.saveCustomCard(customCards);
        // 刷新气泡
        refreshCustomPopover();
        // 刷新本地首页
        refreshIndex();
        this.getView().showSuccessNotification(ResManager.loadKDString("已添加到首页。", "AbstractCardFormPlugin_5", "tmc-mon-mobile"));
    }

    /**
     * For example, removing "a" from "a,b,a" saves "b", and removing the only entry saves "". The
     * success notice is shown even when the list was blank and nothing was saved.
     */
    private void removeCardFromIndex(String cardFormId){
        String customCards = UserParameterHelper.getCustomCard();
        if(StringUtils.isNotBlank(customCards)){
            customCards = Arrays.stream(customCards.split(",")).filter(s -> !s.equals(cardFormId)).collect(Collectors.joining(","));
            UserParameterHelper.saveCustomCard(customCards);
            // 刷新气泡
            refreshCustomPopover();
            // 刷新本地首页
            refreshIndex();
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("已从首页移出。", "AbstractCardFormPlugin_6", "tmc-mon-mobile"));
    }

    // 刷新气泡
    private void refreshCustomPopover(){
        customPopoverMenu();
    }

    // 刷新本地首页
    protected void refreshIndex(){
        // Does nothing if the home card page is not open. Otherwise it runs its refresh operation
        // and sends that view's actions to the client.
        IFormView targetPageView = PageUtils.getTargetPageView(this.getView(), "mon_index_card_m");
        if(targetPageView!=null){
            targetPageView.invokeOperation("refresh");
            this.getView().sendFormAction(targetPageView);
        }
    }

    /**
     * Finds this card's view inside the home page parent and refreshes only that card.
     */
    protected void refreshLocalIndex(){
        IFormView view = this.getView();
        String formId = view.getFormShowParameter().getFormId();
        IFormView cardViewFromParent = PageUtils.getCardViewFromParent(view, "mon_index_card_m", formId);
        PageUtils.refreshTargetParentPage(cardViewFromParent, formId);
    }

    /** 分享到yzj */
    public void shareToYzj(){

        Object yunzhijiaAppId = SystemParamHelper.getYzjAppId();
        // Without a configured app id, a tip is shown and no share command is sent.
        if (StringUtils.isBlank(yunzhijiaAppId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先联系管理员完成云之家相关参数配置。", "AbstractCardFormPlugin_8", "tmc-mon-mobile"));
            return ;
        }
        HashMap<String, Object> args = new HashMap<>();
        args.put("event","share");
        args.put("shareType", "4");
        args.put("appId",yunzhijiaAppId);
        args.put("lightAppId",yunzhijiaAppId);
        args.put("appName", ResManager.loadKDString("资金洞察", "AbstractCardFormPlugin_1", "tmc-mon-mobile"));
        
        // These literals remain in place unless dataMap, noDataMap or a subclass override replaces
        // them. The base dataMap leaves them unchanged.
        args.put("title","title");
        args.put("content","content");
        args.put("cellContent","cellContent");

        args.put("sharedObject","all");
        args.put("datetime", new Date().getTime());
        // The data or no-data text is filled in first, then the custom additions are made, and the
        // title is logged last. The log therefore records the final title, and subclasses must
        // leave a non-null title in args.
        processShareParam(args);
		/* 自定义的一些处理 **/
        this.processCustomShareParam(args);

        OpLogUtil.log4Share(this, args.get("title").toString());

        HashMap<String, Object> map = new HashMap<>();
        map.put("method","share");
        map.put("args",args);
        // The client runs the callYZJApi command with method "share" and the assembled args.
        this.getView().executeClientCommand("callYZJApi", new Object[]{map});

    }

    /** 这里支持补充 args 字段
     * @param args 默认的分享参数
     */
    protected void processCustomShareParam(HashMap<String, Object> args) {
        args.put("webpageUrl",getWebpageUrl());
    }

    private void processShareParam(HashMap<String, Object> args) {
        if(isData()){
            this.dataMap(args);
        }else{
            this.noDataMap(args);
        }
    }

    /**
     * Hook for subclasses to put real card figures into the share args when isData is true. The
     * base version adds nothing.
     */
    protected void dataMap(HashMap<String, Object> args){

    }

    protected void noDataMap(HashMap<String, Object> args){
        String text = ResManager.loadKDString("暂无数据", "AbstractCardFormPlugin_7", "tmc-mon-mobile");
        args.put("title",text);
        args.put("content",text);
        args.put("cellContent",text);
    }

    /**
     * A missing status counts as having data, so before any load method runs, sharing uses
     * dataMap. For example, null or "" gives true, "1" gives true and "0" gives false.
     */
    protected boolean isData(){
        String dataStatus = this.getPageCache().get(CARD_DATA_STATUS);
        return StringUtils.isEmpty(dataStatus) || "1".equals(dataStatus);
    }

    

    /** 取到了数据，还原卡片主页面主体内容 */
    protected void loadDataFp(){
        // Both stores are set: isData reads the page cache, while the model field is bound on the
        // form.
        this.getPageCache().put(CARD_DATA_STATUS, "1");
        this.getModel().setValue(CARD_DATA_STATUS, "1");
    }
    /** 未取到数据，显示暂无数据 */
    protected void loadNoDataFp(){
        this.getPageCache().put(CARD_DATA_STATUS, "0");
        this.getModel().setValue(CARD_DATA_STATUS, "0");
        Label control = this.getControl(CARD_DEFAULT_TEXT);
        control.setText(ResManager.loadKDString("暂无数据", "AbstractCardFormPlugin_7", "tmc-mon-mobile"));
    }
    /** 未维护汇率*/
    protected void loadNoExchangeFp(){
        // Uses the same status "0" as loadNoDataFp, so sharing also falls back to the no-data text
        // when exchange rates are missing.
        this.getPageCache().put(CARD_DATA_STATUS, "0");
        this.getModel().setValue(CARD_DATA_STATUS, "0");
        Label control = this.getControl(CARD_DEFAULT_TEXT);
        control.setText(ResManager.loadKDString("请维护汇率", "AbstractCardFormPlugin_11", "tmc-mon-mobile"));
    }

    protected boolean isSharePage(){
        String isSharePage =  (String)this.getView().getFormShowParameter().getCustomParam("isSharePage");
        // Only the exact value "1" marks a share page; any other value, or none, does not.
        return !StringUtils.isEmpty(isSharePage) && "1".equals(isSharePage);
    }


    /**
     * Pushes a metadata change so the client control with this key becomes clickable or not.
     */
    protected void setClickable(boolean status, String key) {
        Map<String, Object> data = new HashMap<>();
        data.put("clickable", status);
        this.getView().updateControlMetadata(key, data);
    }

    /** 分享时给第三方的网页地址*/
    protected String getWebpageUrl(){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String formId = this.getView().getFormShowParameter().getFormId();
        String accountId = RequestContext.get().getAccountId();
        String userId = RequestContext.get().getUserId();
        Set<Long> orgIdsSet = OrgViewHelper.getOrgIds(this.getView());
        String orgIds = orgIdsSet.stream().map(id -> String.valueOf(id)).collect(Collectors.joining(","));
        String startDate = (String) parameter.getCustomParam("startDate");
        String endDate = (String) parameter.getCustomParam("endDate");
        Map<String,String> paramMap = new HashMap<>();
        paramMap.put("orgIds",orgIds);
        paramMap.put("startDate",startDate);
        paramMap.put("endDate",endDate);
        String filterTag = "yzj_share";
        String filter = SerializationUtils.toJsonString(paramMap);
        DynamicObject shareFilter = ShareFilterDao.save(filterTag,filter);
        String shareFilterId = shareFilter == null ? null : String.valueOf(shareFilter.getLong("id"));

        return String.format("%s/integration/yzjShareOpen.do?formId=mon_share_card_m&mb_formId=mon_share_card_m&src=MON&accountId=%s&formIds=%s&userId=%s&shareFilterId=%s", UrlService.getDomainContextUrl(),accountId, formId, userId, shareFilterId);
    }

    /**
     * Returns the raw orgIds custom parameter, which may be null.
     */
    protected String getOutOrgIds(){
        return (String)this.getView().getFormShowParameter().getCustomParam("orgIds");
    }

    protected String getTipsMsgByDataSource(){
        String dataSource = SystemParamHelper.getDataSource();
        // "A" and "B" select the two fixed sources; any other value, including null, gives the
        // combined rule text.
        if (StringUtils.equals("A", dataSource)) {
            return ResManager.loadKDString("只取银企交易明细", "AbstractCardFormPlugin_12", "tmc-mon-mobile");
        } else if (StringUtils.equals("B", dataSource)){
            return ResManager.loadKDString("只取银行日记账数据", "AbstractCardFormPlugin_13", "tmc-mon-mobile");
        }else {
            return ResManager.loadKDString("开通了银企则取银企数据，否则取银行日记账数据", "AbstractCardFormPlugin_14", "tmc-mon-mobile");
        }
    }

    /**
     * Sends a confirm dialog with no buttons directly through the client proxy. The view must be
     * an AbstractFormView for the cast to succeed.
     */
    protected void showMessage(String title, String msg){
        AbstractFormView view = (AbstractFormView) this.getView();
        Map<String,Object> map = new HashMap<>(5);
        map.put("confirmType", ConfirmTypes.Default.getValue());
        // 无按钮
        map.put("button_type", MessageBoxOptions.None.getValue());
        map.put("msg", msg); //弹窗信息
        map.put("title", title); //弹窗标题
        view.getClientProxy().addAction("showConfirm", map);
    }

    public DateRange getDateRange() {
        String dateRangeJson = (String)this.getView().getFormShowParameter().getCustomParam("dateRange");
        // A blank or absent parameter falls back to the current month; otherwise the JSON is
        // deserialized into a DateRange.
        if(StringUtils.isBlank(dateRangeJson)){
            return DateRangeEnum.CURRENT_MONTH.toDateRange();
        }else{
            return SerializationUtils.fromJsonString(dateRangeJson,DateRange.class);
        }
    }


}
