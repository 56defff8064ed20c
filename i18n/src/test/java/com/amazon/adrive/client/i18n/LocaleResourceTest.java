/*
 * Walks every key of the three Property enums through the bundle of its kind, then checks macro
 * filling and one UI style value.
 */
package com.amazon.adrive.client.i18n;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The shipped bundles hold every key, and macros are filled from the caller and the shared ones.
 */
public class LocaleResourceTest {

    @Test
    public void everyKeyHasItsText() {
        List<Property> keys = new ArrayList<Property>();
        keys.addAll(Arrays.asList(Strings.values()));
        keys.addAll(Arrays.asList(Links.values()));
        keys.addAll(Arrays.asList(Images.values()));
        for (Property key : keys) {
            // Links and Images keys are read from the LINK and IMAGE bundles, and every other key
            // from STRING.
            LocaleResource resource = LocaleResource.getLocaleResource(key instanceof Links ? LocaleResource.Type.LINK
                    : key instanceof Images ? LocaleResource.Type.IMAGE : LocaleResource.Type.STRING);
            // The test takes a leading '!' as the sign of a missing text, and the failure message
            // names the key.
            assertFalse(key.toString(), resource.get(key).startsWith("!"));
        }
    }

    @Test
    public void macrosAreFilled() {
        LocaleResource strings = LocaleResource.getLocaleResource(LocaleResource.Type.STRING);
        Map<String, String> pages = new HashMap<String, String>();
        pages.put("curPage", "2");
        pages.put("totalPage", "4");
        // The caller's curPage and totalPage values fill the page-number text, giving 2 of 4.
        assertEquals("2 of 4", strings.get(Strings.AWING_TOUR_PAGE_NUM, pages));
        // The UISTYLE bundle is read here by a raw string key, not a Property constant.
        assertEquals("55", LocaleResource.getLocaleResource(LocaleResource.Type.UISTYLE).get("adrive_copeland_awing_tour1_maininfo_y"));
    }
}
