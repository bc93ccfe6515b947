package com.mivedor.beam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import com.mivedor.util.ContactsHelper;
import com.mivedor.util.PropertyAccessor;
import com.mivedor.util.SmsHelper;

import java.util.Arrays;
import java.util.Collections;

import libbeam.ShadowContactsHelper;
import libbeam.ShadowSmsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;

public class InviteTest extends BeamTestCase
{
    /** The device's SMS radio, counting what it is asked to send. */
    @Implements(SmsManager.class)
    public static class CountingSmsManager extends ShadowSmsManager
    {
        /**
         * Static, so sendSmsRequest resets it before each request.
         */
        static int sent;

        @Override
        @Implementation
        protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                       android.app.PendingIntent sentIntent, android.app.PendingIntent deliveryIntent)
        {
            // The super call keeps the parameters that getLastSentTextMessageParams returns.
            super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            sent++;
        }
    }

    /** The device's contacts: rows of raw contact id, mimetype, data1, data2, data3. */
    public static class Contacts extends ContentProvider
    {
        /**
         * Static, set by withContacts before the provider is registered.
         */
        static Object[][] rows = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Columns follow the query's projection; any outside the five known ones come back
            // null.
            final MatrixCursor cursor = new MatrixCursor(projection);
            final java.util.List<String> columns = Arrays.asList(ContactsContract.Data.RAW_CONTACT_ID,
                    ContactsContract.Data.MIMETYPE, "data1", "data2", "data3");
            for (Object[] row : rows)
            {
                final Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = columns.contains(projection[i]) ? row[columns.indexOf(projection[i])] : null;
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A new activity per test; BeamTestCase clears its singleton afterwards.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    private void request(String action, long ref, String... extras)
    {
        // Each request carries the native object reference that its results are reported under.
        final Intent intent = new Intent(action).putExtra(PropertyAccessor.FIELD_OBJECT_REFERENCE, ref);
        // Extras are name and value pairs; an odd count throws on the last name.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    private void withContacts(Object[]... rows)
    {
        Contacts.rows = rows;
        // Replaces the device's contacts provider with these rows.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
    }

    @Test
    public void contactsGoToNativeSideOncePerEmail() throws Exception
    {
        // Contacts 1 and 3 share an email, so only one line goes out for it, with contact 1's
        // name, organisation and Work type. Contact 2 has no email and is left out.
        withContacts(new Object[] { 1, StructuredName.CONTENT_ITEM_TYPE, "Ada Lovelace", "Ada", "Lovelace" },
                     new Object[] { 1, Email.CONTENT_ITEM_TYPE, "ada@example.com", Email.TYPE_WORK, null },
                     new Object[] { 1, Organization.CONTENT_ITEM_TYPE, "Engines Ltd", null, null },
                     new Object[] { 2, StructuredName.CONTENT_ITEM_TYPE, "Bob", "Bob", null },
                     new Object[] { 2, Phone.CONTENT_ITEM_TYPE, "+15550100", Phone.TYPE_MOBILE, null },
                     new Object[] { 3, StructuredName.CONTENT_ITEM_TYPE, "Ada L", "Ada", "L" },
                     new Object[] { 3, Email.CONTENT_ITEM_TYPE, "ada@example.com", Email.TYPE_HOME, null },
                     new Object[] { 4, Email.CONTENT_ITEM_TYPE, "cy@example.com", Email.TYPE_CUSTOM, "Club" });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_CONTACTS);

        request(ContactsHelper.ACTION_FETCH_CONTACTS, 42);

        await(() -> ShadowContactsHelper.ended.contains(42L));
        // Each line reads given|family|organisation|mailto:address|type label, with empty fields
        // for a contact that has no name or organisation.
        assertEquals(Arrays.asList("Ada|Lovelace|Engines Ltd|mailto:ada@example.com|Work",
                                   "|||mailto:cy@example.com|Club"), ShadowContactsHelper.contacts.get(42L));
    }

    @Test
    public void contactsPermissionIsAskedAndItsGrantRunsTheQueuedFetch() throws Exception
    {
        withContacts(new Object[] { 1, Email.CONTENT_ITEM_TYPE, "ada@example.com", Email.TYPE_HOME, null });
        request(ContactsHelper.ACTION_FETCH_CONTACTS, 7);
        // Without READ_CONTACTS the fetch is queued until the permission result comes.
        await(() -> shadowOf(activity).getLastRequestedPermission() != null
                && shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(permission.READ_CONTACTS));
        // Nothing was fetched before the grant.
        assertTrue(ShadowContactsHelper.contacts.isEmpty());

        // Granted in the shadow too, so the permission check after the result passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_CONTACTS);
        grant(PackageManager.PERMISSION_GRANTED);

        await(() -> ShadowContactsHelper.ended.contains(7L));
        assertEquals(Collections.singletonList("|||mailto:ada@example.com|Home"), ShadowContactsHelper.contacts.get(7L));
    }

    private void grant(int result)
    {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Feeds a result for the last request back, as the system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
    }

    private void sendSmsRequest(long ref, String recipient)
    {
        // Declares telephony, so the device is able to send SMS.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        CountingSmsManager.sent = 0;
        request(SmsHelper.ACTION_SEND_SMS, ref, "sms_recipient", recipient, "sms_body", "Join me on Beam");
        // Runs the local broadcast and whatever it posts to the main looper.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void smsIsSentAndItsResultGoesToNativeSide() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.SEND_SMS);
        sendSmsRequest(3, "+15550100");

        final ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550100", sms.getDestinationAddress());
        assertEquals("Join me on Beam", sms.getText());
        // Fires the sent intent as the radio would, with RESULT_OK.
        sms.getSentIntent().send(activity, Activity.RESULT_OK, null);
        await(() -> ShadowSmsHelper.results.containsKey(3L));
        // RESULT_OK is reported to the native side as 0.
        assertEquals(0, (int) ShadowSmsHelper.results.get(3L));
    }

    @Test
    public void smsRefusedPermissionAndEmptyRecipientAreReported()
    {
        sendSmsRequest(4, "+15550100");
        assertArrayEquals(new String[] { permission.SEND_SMS }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grant(PackageManager.PERMISSION_DENIED);
        // A refused permission is reported as 5.
        assertEquals(5, (int) ShadowSmsHelper.results.get(4L));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.SEND_SMS);
        sendSmsRequest(5, "");
        // An empty recipient is reported as 7, and no message is sent.
        assertEquals(7, (int) ShadowSmsHelper.results.get(5L));
        assertEquals(0, CountingSmsManager.sent);
    }

    @Test
    public void aStoppedAndRestartedActivitySendsOneSmsPerRequest()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.SEND_SMS);
        // After a stop and restart only one receiver may be listening, or each request would send
        // twice.
        controller.pause().stop().restart().resume();
        sendSmsRequest(6, "+15550100");
        assertEquals(1, CountingSmsManager.sent);
    }
}
