/*
 * Persists share filter records, each a tag and a filter string, in the mon_sharefilter entity.
 */
package kd.tmc.mon.formplugin.mobile.card;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 分享过滤条件的存取
 */
public class ShareFilterDao {

    private static final String ENTITY_SHARE_FILTER = "mon_sharefilter";

    /**
     * 保存一条分享过滤条件，返回带 id 的记录
     */
    public static DynamicObject save(String tag, String filter) {
        DynamicObject shareFilter = BusinessDataServiceHelper.newDynamicObject(ENTITY_SHARE_FILTER);
        shareFilter.set("tag", tag);
        shareFilter.set("filter", filter);
        // The save call takes and returns arrays, so the record goes in as a one-element array and
        // the first returned object, carrying the new id, comes back.
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{shareFilter})[0];
    }
}
