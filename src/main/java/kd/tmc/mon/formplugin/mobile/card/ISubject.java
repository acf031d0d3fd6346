/*
 * Contract for an analysis subject: a caption plus the card form ids the user may see.
 */
package kd.tmc.mon.formplugin.mobile.card;

/**
 * 分析主题：标题及其下的卡片
 */
public interface ISubject {

    String getCaption();

    /**
     * 当前用户有权限的卡片表单标识，逗号分隔，无则为空串
     */
    String getFormIds();
}
