/*
 * Checks RegionUtil.loadSupportedRegions twice, first with the build's default environments and
 * then with a configuration swapped in through a TestBuildSettings override. Production regions
 * come before non-production ones, and non-production region 2 is dropped even though it is listed
 * first in the JSON.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.app.TestEnvironments;
import com.ixravio.ion.security.RegionUtil.EnvRegionItem;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.TestBuildSettings;

import org.junit.Test;

import java.util.List;

/** The region list: every production region and, of non-production, region 1 only. */
public class RegionUtilTest extends AppTest {

    @Test
    public void everyProductionRegionAndNonProductionRegionOne() {
        // With the default settings, one production and one non-production region 1 are expected.
        assertEquals(List.of(new EnvRegionItem(true, "1"), new EnvRegionItem(false, "1")), RegionUtil.loadSupportedRegions());

        BuildSettings.EnvironmentConfig environments = TestEnvironments.of("{\"prod\": {\"1\": \"http://127.0.0.1:8478\","
                + " \"2\": \"http://127.0.0.1:8480\"}, \"nonProd\": {\"2\": \"http://127.0.0.1:8481\", \"1\": \"http://127.0.0.1:8479\"}}");
        // The replaced buildSettings on the application instance is what the next
        // loadSupportedRegions call picks up.
        IonApplication.getInstance().buildSettings = new TestBuildSettings(IonApplication.getInstance()) {
            @Override
            public EnvironmentConfig getEnvironments() {
                return environments;
            }
        };

        assertEquals(List.of(new EnvRegionItem(true, "1"), new EnvRegionItem(true, "2"), new EnvRegionItem(false, "1")),
                RegionUtil.loadSupportedRegions());
    }
}
