/*
 * Checks whether the current user may open mobile monitor cards and shows a tip notification when
 * they may not. A form id is mapped to a permission item, which is checked for the current user
 * against the app id and the card entity. Subject checks make no permission service call. They
 * pass as soon as any subject reports non-empty form ids.
 */
package kd.tmc.mon.formplugin.mobile.perm;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.mon.formplugin.mobile.card.ISubject;

public class MonPermHelper {

    private static final String APP_ID = "mon";

    public static String getAppId(){return AppMetadataCache.getAppInfo(APP_ID).getId();}

    public static boolean checkPerm(String formId){
        String permItemId =  MonCardPermItemMap.getPermItemId(formId);
        // Form ids with no mapped permission item are allowed without consulting the permission
        // service.
        if(permItemId == null){return true;}
        long currUserId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.checkPermission(currUserId, getAppId(), "mon_index_card_m", permItemId);
    }

    /**
     *
     * @param formId
     * @param view
     * @return true：有权限   false：没权限
     */
    public static boolean checkPermAndTip(String formId, IFormView view){
        boolean checkPerm = checkPerm(formId);
        // The tip is shown only on denial, and the same result is returned either way.
        if(!checkPerm){
            String tip = ResManager.loadKDString("您没有权限，请联系管理员。", "MonPermHelper_0", "tmc-mon-mobile");
            view.showTipNotification(tip);
        }
        return checkPerm;
    }

    /**
     *
     * @param view
     * @param subject
     * @return true：有权限   false：没权限  权限有一条即可
     */
    public static boolean checkSubjectPermAndTip(IFormView view , ISubject... subject){
        if(!checkSubjectPerm(subject)){
            String tip = ResManager.loadKDString("您没有权限，请联系管理员。", "MonPermHelper_0", "tmc-mon-mobile");
            view.showTipNotification(tip);
            return false;
        }
        return true;
    }

    /**
     *
     * @param subject
     * @return  true：有权限   false：没权限  权限有一条即可
     */
    public static boolean checkSubjectPerm(ISubject... subject){
        for (ISubject iSubject : subject) {
            // One subject with non-empty form ids is enough. When no subjects are passed, the loop
            // is skipped and false is returned.
            if(!StringUtils.isEmpty(iSubject.getFormIds())) {return true; }
        }
        return false;
    }



}
