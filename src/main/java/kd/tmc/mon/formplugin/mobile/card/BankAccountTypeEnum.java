/*
 * Maps bank account type values to localized display names. toMap walks the constants in
 * declaration order into a LinkedHashMap, so callers get basic, normal, special and temporary in
 * that order, each with its name from the tmc-mon-mobile resources.
 */
package kd.tmc.mon.formplugin.mobile.card;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银行账户类型（银行账户 acctstyle）
 */
public enum BankAccountTypeEnum {

    BASIC("basic"),

    NORMAL("normal"),

    SPECIAL("special"),

    TEMPORARY("temporary");

    private final String value;

    BankAccountTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The default branch serves TEMPORARY; a constant added without its own case would also get
     * this name.
     */
    private String getName() {
        switch (this) {
            case BASIC:
                return ResManager.loadKDString("基本存款账户", "BankAccountTypeEnum_0", "tmc-mon-mobile");
            case NORMAL:
                return ResManager.loadKDString("一般存款账户", "BankAccountTypeEnum_1", "tmc-mon-mobile");
            case SPECIAL:
                return ResManager.loadKDString("专用存款账户", "BankAccountTypeEnum_2", "tmc-mon-mobile");
            default:
                return ResManager.loadKDString("临时存款账户", "BankAccountTypeEnum_3", "tmc-mon-mobile");
        }
    }

    /**
     * 账户类型值到名称
     */
    public static Map<String, String> toMap() {
        // LinkedHashMap keeps the declaration order for the caller.
        Map<String, String> map = new LinkedHashMap<>();
        for (BankAccountTypeEnum type : values()) {
            map.put(type.value, type.getName());
        }
        return map;
    }
}
