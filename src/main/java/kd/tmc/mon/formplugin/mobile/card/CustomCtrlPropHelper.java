/*
 * Pushes a value into a custom control's metadata under the key "data" and shows or hides the
 * control in the same call.
 */
package kd.tmc.mon.formplugin.mobile.card;

import java.util.Collections;

import kd.bos.form.IFormView;

/**
 * 自定义控件的属性
 */
public class CustomCtrlPropHelper {

    /**
     * 把数据作为自定义控件的 data 属性交给控件，并按 visible 显示或隐藏控件
     */
    public static void setCustomCtrlProp(IFormView view, String key, Object data, Boolean visible) {
        view.updateControlMetadata(key, Collections.singletonMap("data", data));
        // Visibility is set after the data, so a hidden control still holds the latest value.
        view.setVisible(visible, key);
    }
}
