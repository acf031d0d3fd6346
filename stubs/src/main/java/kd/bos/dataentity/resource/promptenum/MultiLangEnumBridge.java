// Stand-in for the platform class kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

/**
 * A text by resource id, loaded when read.
 */
public class MultiLangEnumBridge {

    private final String text;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, project);
    }
}
