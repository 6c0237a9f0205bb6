/*
 * Checks the message tag and status lists that API returns with no backend started, both with and
 * without a leading "all" entry.
 */
package com.renvator.apimyjoxko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvator.apimyjoxko.apiobjects.MessageStatus;
import com.renvator.apimyjoxko.apiobjects.MessageTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APILocalListsTest {

    @Test
    public void messageTagsListTheFiveTypesAndTheAllEntryOnlyWhenAsked() {
        // Confirms that Robolectric runs with API itself as the application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof API);
        API api = new API();
        MessageTag[] tags = api.getMessageTags(false);
        assertEquals(5, tags.length);
        assertEquals(MessageTag.TAG_ID_RECLAMATION, tags[0].getId());
        assertEquals("Claim", tags[0].getMessage_type_name());
        assertEquals(MessageTag.TAG_ID_JOXKO_TEAM, tags[4].getId());

        MessageTag[] withAll = api.getMessageTags(true);
        assertEquals(6, withAll.length);
        // The "all" entry is prepended with id -1, so the five real tags each shift down by one.
        assertEquals(-1, withAll[0].getId());
        assertEquals("All subjects", withAll[0].getMessage_type_name());
    }

    @Test
    public void messageStatusesCarryTheAPINamesAndTheAllEntryOnlyWhenAsked() {
        API api = new API();
        MessageStatus[] statuses = api.getMessageStatuses(false);
        assertEquals(4, statuses.length);
        // Status ids are the French names the API uses, while getName returns the English display
        // text.
        assertEquals("Ouvert", statuses[0].getId());
        assertEquals("Open", statuses[0].getName());
        assertEquals("Fermé", statuses[3].getId());

        MessageStatus[] withAll = api.getMessageStatuses(true);
        assertEquals(5, withAll.length);
        // The "all" status has an empty id.
        assertEquals("", withAll[0].getId());
        assertEquals("All statuses", withAll[0].getName());
    }
}
