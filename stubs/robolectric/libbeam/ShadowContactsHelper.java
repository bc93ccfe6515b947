// Stand-in for the native program (libbeam), which is not rebuilt: Robolectric runs this in place of
// the native methods of ContactsHelper. It keeps, for each reference, the contacts received between
// its begin and its end; a contact outside them is refused.
package libbeam;

import com.mivedor.util.ContactsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ContactsHelper.class)
public class ShadowContactsHelper
{
    public static final Map<Long, List<String>> contacts = new HashMap<Long, List<String>>();
    public static final Set<Long> ended = new HashSet<Long>();

    @Implementation
    public static synchronized int beginAddContacts(long ref)
    {
        System.out.println("native: contacts begin, ref " + ref);
        contacts.put(ref, new ArrayList<String>());
        ended.remove(ref);
        return 0;
    }

    @Implementation
    public static synchronized int addContact(long ref, String firstName, String lastName, String company, String addr, String type)
    {
        final String contact = firstName + "|" + lastName + "|" + company + "|" + addr + "|" + type;
        System.out.println("native: contact, ref " + ref + ": " + contact);
        if (!contacts.containsKey(ref) || ended.contains(ref))
            return -1;
        contacts.get(ref).add(contact);
        return 0;
    }

    @Implementation
    public static synchronized int endAddContacts(long ref)
    {
        System.out.println("native: contacts end, ref " + ref);
        ended.add(ref);
        return 0;
    }

    public static synchronized void reset()
    {
        contacts.clear();
        ended.clear();
    }
}
