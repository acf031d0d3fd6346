package kd.tmc.mon.mobile.business;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import kd.tmc.mon.PageTestBase;

public class OrgHelperTest extends PageTestBase {

    /** The main org: the context org (103) if among the orgs, else the lowest id, 0 if none. */
    @Test
    public void mainEntityOrg() {
        load(data("orgs.json"));
        // The context org 103 wins even though 101 is lower.
        assertEquals(103L, OrgHelper.getMainEntityOrgId(new HashSet<>(Arrays.asList(101L, 103L))));
        // Without the context org, the lowest id is taken whatever the set's order.
        assertEquals(101L, OrgHelper.getMainEntityOrgId(new HashSet<>(Arrays.asList(104L, 102L, 101L))));
        assertEquals(0L, OrgHelper.getMainEntityOrgId(Collections.<Long>emptySet()));
    }
}
