package kd.tmc.mon.formplugin.mobile.orgview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.AbstractFormView;
import kd.tmc.mon.PageTestBase;

/** The user may see orgs 101, 102, 103; view 7 holds 100 > 101 > 103, 104; view 8 holds 100 > 102, 101; view 6 none of them. */
public class OrgViewProcessPluginTest extends PageTestBase {

    /**
     * Read through runner.current() each time, so after open() the asserts see the page just
     * opened.
     */
    private IDataModel model() {
        return runner.current().getModel();
    }

    /**
     * Ids of the orgs chosen in the org F7, in their order.
     */
    private List<Long> orgs() {
        return ((DynamicObjectCollection) model().getValue("orgf7")).stream()
                .map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    private List<String> rankedOrgNames() {
        return model().getEntryEntity("fundrankentry").stream()
                .map(o -> o.getString("orgnamedata")).collect(Collectors.toList());
    }

    /** First authorized view and its first permitted org, completed with subordinates; F7 filters; the view is kept for next time. */
    @Test
    public void defaultsFiltersAndSavedView() {
        load(data("orgs.json"));
        open("mon_fundrank_m");
        assertEquals(7L, model().getValue("orgview_id"));
        assertEquals(Arrays.asList(101L), orgs());
        // 101 with its subordinate 103; 104 is not permitted
        assertEquals(Arrays.asList("华东", "上海"), rankedOrgNames());
        // The trailing newline makes the match fail if the list goes on past view 8.
        assertTrue(exec("f7 orgview").contains("f7 orgview: 7 资金视图甲, 8 资金视图乙\n"));
        assertTrue(exec("f7 orgf7").contains("f7 orgf7: 101 华东, 103 上海\n"));

        // A view set on one page becomes the default of the next page opened.
        exec("set orgview 8");
        open("mon_bankbalance_m");
        assertEquals(8L, model().getValue("orgview_id"));
        // 100 is not permitted, so 102 is the first permitted org of view 8.
        assertEquals(Arrays.asList(102L), orgs());
    }

    /** Params give view and orgs; switching keeps permitted chosen orgs, else resets to the first; a view without permitted orgs is refused. */
    @Test
    public void paramsAndViewSwitch() {
        load(data("orgs.json"));
        // 104 is not permitted, so only 102 is ranked.
        open("mon_fundrank_m", "orgview", "8", "orgIds", "102,104");
        assertEquals(8L, model().getValue("orgview_id"));
        assertEquals(Arrays.asList("华南"), rankedOrgNames());

        exec("set orgview 7");
        assertEquals(Arrays.asList(101L), orgs());
        assertEquals(Arrays.asList("华东", "上海"), rankedOrgNames());
        // 101 is permitted in view 8 too, so the chosen org stays on switching back.
        exec("set orgview 8");
        assertEquals(Arrays.asList(101L), orgs());

        // View 6 has no permitted org, so the field keeps 8.
        exec("set orgview 6");
        assertEquals(8L, model().getValue("orgview_id"));
        assertEquals(Arrays.asList("tip: 您没有该视图下任何组织的权限。"),
                ((AbstractFormView) runner.current()).getNotifications());
    }
}
