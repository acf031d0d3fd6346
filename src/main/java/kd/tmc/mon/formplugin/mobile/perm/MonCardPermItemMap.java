package kd.tmc.mon.formplugin.mobile.perm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.tmc.mon.extpoint.mobile.IMobileSecondaryDevCard;

/**
 * Maps mobile card form ids to permission item ids. Extension plugins may replace this mapping for
 * each thread.
 */
public class MonCardPermItemMap {

    private static final Map<String, String> defaultPerm = new HashMap<>();
    public  static final Log logger  = LogFactory.getLog(MonCardPermItemMap.class);

    static {

        defaultPerm.put("mon_composition_card", "2R6T2PJFK=UZ");
        /**
         * 资金集中度
         */
        defaultPerm.put("mon_concentration_card", "2R6VOKO=9Z7A");
        defaultPerm.put("mon_funddist_card_m", "2R6VOKO=D+RA");
        defaultPerm.put("mon_fundstock_card_m", "2R6VOKO=9Z7B");
        defaultPerm.put("mon_fundtraffic_card_m", "2R6VOKO=D+RB");
        /**
         * 资金收支情况
         */
        defaultPerm.put("mon_incexp_card", "2R6VOKO=9Z7C");
        defaultPerm.put("mon_incexprank_card", "2R6VOKO=D+RC");
        /**
         * 应付账款分布
         */
        defaultPerm.put("mon_paybilldist_card", "2R6VOKO=9Z7D");
        defaultPerm.put("mon_paybillexpire", "2R6VOKO=D+RD");
        //应付借据概览
        defaultPerm.put("mon_paybilloverview_card", "2R6VOKO=9Z7E");
        /**
         * 应收账款分布
         */
        defaultPerm.put("mon_recbilldist_card", "2R6VOKO=D+RE");
        defaultPerm.put("mon_recbillexpire", "2R6VOKO=9Z7F");
        //应收借据概览
        defaultPerm.put("mon_recbilloverview_card", "2R6VOKO=D+RF");
        /**
         * 资金流向结构
         */
        defaultPerm.put("mon_trafficstructure_card", "2R6VOKO=9Z7G");
        /**
         * 资金流向趋势
         */
        defaultPerm.put("mon_traffictrend_card", "2R6VOKO=D+RG");
        defaultPerm.put("mon_trend_card", "2R6VOKO=9Z7H");

        defaultPerm.put("mon_finevaluation_m", "2R6VOKO=D+RH");

        defaultPerm.put("mon_evaluation_m", "2R6VOKO=9Z7I");

        defaultPerm.put("mon_business_monitoring_m", "2R6VOKO=D+RI");

        defaultPerm.put("mon_bankcost_renewtime_m", "2TLLOEI3JSDY");

        defaultPerm.put("mon_bankbalance_m", "3BWH8CXF=0CX");
    }

    private static Map<String, String>  adjustPermItemMap(){
        // The result is cached per thread under "adjustCardPerm", so the plugins run at most once
        // for each thread cache.
        Map<String, String> adjustCardPerm = (Map<String, String>) ThreadCache.get("adjustCardPerm");

        if(adjustCardPerm == null){
            adjustCardPerm = defaultPerm;

            try{
                //获取 插件。
                PluginProxy<IMobileSecondaryDevCard> pluginProxy = PluginProxy
                        .create(null, IMobileSecondaryDevCard.class,
                                "kd.sdk.tmc.mon.mobile.card");
                //调用插件
                List<IMobileSecondaryDevCard> plugins = pluginProxy.getPlugins();
                for(IMobileSecondaryDevCard plugin : plugins) {
                    // Plugins are chained in order: each receives the map returned by the previous
                    // one, and a null return keeps the current map.
                    Map<String, String> tempMap = plugin.adjustCardPerm(adjustCardPerm);
                    if (tempMap != null) {
                        adjustCardPerm = tempMap;
                    }
                }
            }catch (Exception ex){
                // On any failure, the map reached so far (at worst the defaults) is still cached
                // below, so there is no retry in this thread.
                logger.error("sdk.tmc not find class", ex);
            }
            ThreadCache.put("adjustCardPerm", adjustCardPerm);
        }
        return adjustCardPerm;
    }


    public static String getPermItemId(String formId){
        // Unmapped form ids give null, which callers read as having no permission item.
        return adjustPermItemMap().getOrDefault(formId, null);
    }

}
