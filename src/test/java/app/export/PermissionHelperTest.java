/*
 * Checks PermissionHelper's storage-permission flow on a Robolectric activity. Every answer the
 * helper delivers is added to the answers list, so its content shows both whether the callback ran
 * and how often it ran.
 */
package app.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    /**
     * A fresh activity for each test, with no permission granted unless the test grants one.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final List<Boolean> answers = new ArrayList<>();

    @Test
    public void withoutPermissionItAsksAndDeliversTheAnswerOnce() {
        assertFalse(PermissionHelper.hasStoragePermission(activity));
        PermissionHelper.requestStoragePermission(activity, answers::add);
        // Without the permission, the callback waits: nothing is delivered while the request is
        // still open.
        assertTrue(answers.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8888, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // The result is set and then delivered twice. The list holding a single true shows that
        // the second delivery finds no callback left to call.
        PermissionHelper.setPermissionResult(true);
        PermissionHelper.deliverResult();
        PermissionHelper.deliverResult();
        assertEquals(Collections.singletonList(true), answers);
    }

    @Test
    public void withPermissionItAnswersAtOnceWithoutAsking() {
        // The permission is granted on the application's shadow, which the activity's check then
        // sees.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionHelper.hasStoragePermission(activity));
        PermissionHelper.requestStoragePermission(activity, answers::add);
        assertEquals(Collections.singletonList(true), answers);
        // No request was recorded, so the system is never asked when the permission is already
        // held.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
