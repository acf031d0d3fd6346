// Stand-in for the platform class kd.bos.form.OpenStyle: show type, target container and client style of a shown form.
package kd.bos.form;

import java.util.Map;

public class OpenStyle {

    private ShowType showType;
    private String targetKey;
    private Map<String, String> custParam;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
