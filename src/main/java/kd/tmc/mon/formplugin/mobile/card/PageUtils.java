/*
 * Walks up the parent-view chain from a form view to find a page by its form id. The card lookup
 * and the refresh both start from that search, so each returns nothing or does nothing when no
 * page on the chain matches.
 */
package kd.tmc.mon.formplugin.mobile.card;

import kd.bos.form.IFormView;

/**
 * 在打开链上查找页面并刷新
 */
public class PageUtils {

    /**
     * 从当前页起沿上级页面找到的第一个 formId 页面，无则为 null
     */
    public static IFormView getTargetPageView(IFormView view, String formId) {
        IFormView current = view;
        // The starting view itself is checked first; the loop ends with null at the top of the
        // chain, and formId must not be null since equals is called on it.
        while (current != null && !formId.equals(current.getFormShowParameter().getFormId())) {
            current = current.getParentView();
        }
        return current;
    }

    /**
     * 上级 parentFormId 页面里显示的 cardFormId 卡片页（卡片页标识为容器标识即卡片表单标识加上级页标识），无则为 null
     */
    public static IFormView getCardViewFromParent(IFormView view, String parentFormId, String cardFormId) {
        IFormView parentView = getTargetPageView(view, parentFormId);
        if (parentView == null) {
            return null;
        }
        // For example card mon_fundstock_card_m in a parent page with id P is looked up under
        // "mon_fundstock_card_mP".
        return parentView.getView(cardFormId + parentView.getPageId());
    }

    /**
     * 刷新从 view 起沿上级页面找到的 formId 页面，并把刷新结果发给客户端
     */
    public static void refreshTargetParentPage(IFormView view, String formId) {
        if (view == null) {
            return;
        }
        IFormView targetView = getTargetPageView(view, formId);
        if (targetView != null) {
            targetView.invokeOperation("refresh");
            // The action is sent through the starting view so the refreshed target's changes reach
            // the client even when the target is an ancestor page.
            view.sendFormAction(targetView);
        }
    }
}
