/*
 * Reads every name, email, phone and organization row from the device contacts provider, groups
 * the rows by raw contact, and hands one entry per distinct email address to the native code
 * identified by mRef. fetchAll calls beginAddContacts, then addContact for each completed raw
 * contact through addContactIfValid, then endAddContacts. A nonzero result from any native call
 * stops the walk. The mEmails map lasts for one fetchAll call, drops repeated addresses, and is
 * cleared when that call ends.
 */
package com.mivedor.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

public class ContactsHelper
{
    private static final String PACKAGE_NAME = ContactsHelper.class.getPackage().getName();
    public static final String ACTION_FETCH_CONTACTS = PACKAGE_NAME + ".action_fetch_contacts";

    private static final String TAG = ContactsHelper.class.getName();

    private static final String SCHEME_SMS   = "sms";
    private static final String SCHEME_EMAIL = "mailto";

    /**
     * Four placeholders, filled in order by SELECTION_ARGS, limit rows to the four data kinds that
     * fetchAll handles.
     */
    private static final String SELECTION =
        ContactsContract.Data.MIMETYPE + "=? OR " +
        ContactsContract.Data.MIMETYPE + "=? OR " +
        ContactsContract.Data.MIMETYPE + "=? OR " +
        ContactsContract.Data.MIMETYPE + "=?";

    /**
     * The kind-specific column names used here and in fetchAll alias the provider's shared generic
     * data columns, so one projection lets each row be read as whichever kind it holds.
     */
    private static final String[] PROJECTION =
    {
        ContactsContract.Data.RAW_CONTACT_ID,
        ContactsContract.CommonDataKinds.Email.TYPE,
        ContactsContract.CommonDataKinds.Email.LABEL,
        ContactsContract.CommonDataKinds.Email.ADDRESS,
        ContactsContract.CommonDataKinds.Email.TYPE,
        ContactsContract.CommonDataKinds.Email.LABEL,
        ContactsContract.CommonDataKinds.Email.ADDRESS,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.LABEL,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.Data.MIMETYPE
    };

    private static final String[] SELECTION_ARGS =
    {
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
    };

    /**
     * Used as sets: only the keys matter, and the values put in are null.
     */
    private Map<String, Void> mEmails = new HashMap<String, Void>();
    private Map<String, Void> mPhones = new HashMap<String, Void>();

    private Context mContext;

    /**
     * Opaque handle passed unchanged to every native call.
     */
    private long mRef;

    public ContactsHelper(final Context context, long ref)
    {
        mContext = context;
        mRef = ref;
    }

    public static native int beginAddContacts(long ref);
    public static native int endAddContacts(long ref);
    public static native int addContact(long ref, String firstName, String lastName, String company, String addr, String type);

    /**
     * Only the email decides whether anything is sent. An empty address, or one already sent in
     * this fetch, returns 0 without a native call, so a contact with only a phone or name is
     * skipped. Null text arguments become empty strings first, and the address is sent as a
     * mailto: URI. Returns the native result; a nonzero value makes fetchAll stop.
     */
    public int addContactIfValid(String firstName, String lastName, String company, String email, String emailType, String phone, String phoneType)
    {
        if (email == null) email = "";
        if (emailType == null) emailType = "";
        if (firstName == null) firstName = "";
        if (company == null) company = "";
        if (lastName == null) lastName = "";
        if (!email.isEmpty() && !mEmails.containsKey(email))
        {
            mEmails.put(email, null);
            return addContact(mRef, firstName, lastName, company, SCHEME_EMAIL + ":" + email, emailType);
        }

        return 0;
    }

    public void fetchAll()
    {
        // Sorting by raw contact ID keeps all rows of one contact next to each other, which the
        // grouping loop below depends on.
        Cursor cur = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                PROJECTION, SELECTION, SELECTION_ARGS, ContactsContract.Data.RAW_CONTACT_ID);

        try
        {
            if (cur != null && cur.getCount() > 0)
            {
                int columnRawContactId = cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                int columnEmailAddr    = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                int columnEmailType    = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
                int columnEmailLabel   = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);
                int columnMimetype     = cur.getColumnIndex(ContactsContract.Data.MIMETYPE);

                int columnFirstName = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int columnLastName  = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);

                int columnPhone = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int columnPhoneType  = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int columnPhoneLabel = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                int columnCompany    = cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA);

                int currentRawContactId = -1;
                String firstName = "";
                String lastName  = "";
                String company   = "";
                String email     = "";
                String emailType = "";
                String phone     = "";
                String phoneType = "";
                String mimetype  = "";

                // Called only when there are rows. A nonzero result returns at once and skips
                // endAddContacts, while the finally block still closes the cursor.
                int rv = beginAddContacts(mRef);
                if (rv != 0)
                    return;

                while (cur.moveToNext())
                {
                    int rawContactId = cur.getInt(columnRawContactId);
                    mimetype = cur.getString(columnMimetype);
                    // A new ID means the previous contact is complete, so it is flushed before its
                    // fields are reset. On the first row currentRawContactId is -1, so an
                    // all-empty contact is flushed, and addContactIfValid ignores it because its
                    // email is empty.
                    if (rawContactId != currentRawContactId)
                    {
                        rv = addContactIfValid(firstName, lastName, company, email, emailType, phone, phoneType);

                        if (rv != 0)
                            return;

                        // Reset the details for this contact
                        firstName = "";
                        lastName = "";
                        company = "";
                        email = "";
                        emailType = "";
                        phone = "";
                        phoneType = "";

                        currentRawContactId = rawContactId;
                    }

                    // Within one contact, a later row of the same kind overwrites the earlier one,
                    // so a contact with two emails contributes only the last address read.
                    if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype))
                    {
                        email = cur.getString(columnEmailAddr);
                        // getTypeLabel turns the numeric type, or the custom label for custom
                        // types, into display text such as Home or Work.
                        emailType = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(mContext.getResources(),
                                cur.getInt(columnEmailType), cur.getString(columnEmailLabel));
                    }
                    else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype))
                    {
                        firstName = cur.getString(columnFirstName);
                        lastName = cur.getString(columnLastName);
                    }
                    else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype))
                    {
                        phone = cur.getString(columnPhone);
                        phoneType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(),
                                cur.getInt(columnPhoneType), cur.getString(columnPhoneLabel));
                    }
                    else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype))
                    {
                        company = cur.getString(columnCompany);
                    }
                    else
                    {
                        Log.e(TAG, "UNHANDLED MIMETYPE: " + mimetype);
                    }
                }
                // At the end, add the last contact (if valid)
                rv = addContactIfValid(firstName, lastName, company, email, emailType, phone, phoneType);
                if (rv != 0)
                    return;
            }
            // Also reached for a null or empty cursor, where beginAddContacts was never called.
            int rv = endAddContacts(mRef);
            if (rv != 0)
                return;
        }
        finally
        {
            if (cur != null)
                cur.close();
            // Clearing here lets the next fetchAll send the same addresses again, even after an
            // early return.
            mEmails.clear();
            mPhones.clear();
        }
    }
}
