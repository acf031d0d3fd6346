/*
 * Records a card-share operation log. User, org, client IP and client type come from the current
 * request context. The app id of "mon" and the log service are resolved once at class load. The
 * form's entity id, a multilingual operation name and a description formatted with the card
 * caption are added, then the entry is timestamped and handed to the log service.
 */
package kd.tmc.mon.formplugin.mobile;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.service.ServiceFactory;

/**
 * 操作日志工具类
 */
public class OpLogUtil {

    private static final ILogService LOG_SERVICE = ServiceFactory.getService(ILogService.class);
    private static final String APP_ID = AppMetadataCache.getAppInfo("mon").getId();

    public static void log4Share(AbstractFormPlugin form, String cardCaption) {
        OpLogAppInfo logInfo = new OpLogAppInfo();
        RequestContext context = RequestContext.get();
        logInfo.setUserID(context.getCurrUserId());
        logInfo.setOrgID(context.getOrgId());
        logInfo.setClientIP(context.getLoginIP());
        logInfo.setClientType(context.getClient());
        logInfo.setBizAppID(APP_ID);
        logInfo.setBizObjID(form.getView().getEntityId());

        MultiLangEnumBridge opName = new MultiLangEnumBridge("资金洞察分享", "OpLogUtil_0", "tmc-mon-mobile");
        logInfo.setOpName("share", opName);
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("%1$s卡片分享", "OpLogUtil_2", "tmc-mon-mobile");
        // The caption fills the single %1$s placeholder of the description.
        logInfo.setOpDesc(opDesc, cardCaption);

        logInfo.setOpTime(new Date());
        LOG_SERVICE.addLog(logInfo);
    }

}
