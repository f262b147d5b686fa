/*
 * Reads details of one contact from the Android contacts provider. getId and getName read the
 * current row of a cursor that the caller supplies and positions. Each other getter takes a
 * contact ID, runs its own query through the resolver, collects matching values into a new list
 * and closes its cursor before returning. A contact with no matching rows gives an empty list.
 */
package jp.co.soltalix.android.nano.com;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.ArrayList;
import java.util.List;

public class ContactItem {
	/**
	 * Public and mutable; no method here closes the shared cursor.
	 */
	public ContentResolver resolver;
	public Cursor cursor;

	public ContactItem(ContentResolver resolver, Cursor cursor) {
		this.resolver = resolver;
		this.cursor = cursor;
	}

	public String getId() {
		// Reads the row the cursor currently points at, so the caller must have moved it onto a
		// row first.
		return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	}

	public String getName() {
		return cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
	}

	public List<String> getEmail(String contactsId) {
		List<String> emails = new ArrayList<String>();
        Cursor cMail = resolver.query(CommonDataKinds.Email.CONTENT_URI,
                null,
                CommonDataKinds.Email.CONTACT_ID + " = ? ",
                new String[]{contactsId}, null);
        // Null email values are skipped, so the list can be shorter than the number of rows.
        while(cMail.moveToNext()) {
            String email = cMail.getString(cMail.getColumnIndex(CommonDataKinds.Email.DATA));
            if(email != null){
                emails.add(email);
            }
        }
        cMail.close();

		return emails;
	}

	public List<String> getPhoneNumber(String contactsId) {
		List<String> phoneNumbers = new ArrayList<String>();
        Cursor cPhone = resolver.query(CommonDataKinds.Phone.CONTENT_URI,
                null,
                CommonDataKinds.Phone.CONTACT_ID + " = ? ",
                new String[]{contactsId}, null);
        while(cPhone.moveToNext()) {
            int contactsPhoneType = cPhone.getInt(cPhone.getColumnIndex(CommonDataKinds.Phone.TYPE));
            String phoneNumber = cPhone.getString(cPhone.getColumnIndex(CommonDataKinds.Phone.NUMBER));
            // Home and work fax types are left out here and returned by getPhoneFax instead, so
            // the two methods split the same phone rows between them; rows with a null number
            // appear in neither.
            if((contactsPhoneType != CommonDataKinds.Phone.TYPE_FAX_HOME &&
								contactsPhoneType != CommonDataKinds.Phone.TYPE_FAX_WORK) &&
								phoneNumber != null) {

                phoneNumbers.add(phoneNumber);
            }
        }
        cPhone.close();
        return phoneNumbers;
	}
	public List<String> getPhoneFax(String contactsId) {
		List<String> phoneFaxs = new ArrayList<String>();
        Cursor cPhone = resolver.query(CommonDataKinds.Phone.CONTENT_URI,
                null,
                CommonDataKinds.Phone.CONTACT_ID + " = ? ",
                new String[]{contactsId}, null);
        while(cPhone.moveToNext()) {
            int contactsPhoneType = cPhone.getInt(cPhone.getColumnIndex(CommonDataKinds.Phone.TYPE));
            String phoneFax = cPhone.getString(cPhone.getColumnIndex(CommonDataKinds.Phone.NUMBER));
            if((contactsPhoneType == CommonDataKinds.Phone.TYPE_FAX_HOME ||
								contactsPhoneType == CommonDataKinds.Phone.TYPE_FAX_WORK) &&
								phoneFax != null) {

                phoneFaxs.add(phoneFax);
            }
        }
        cPhone.close();

		return phoneFaxs;
	}

	public List<String> getAddress(String contactsId) {
		List<String> addresses = new ArrayList<String>();
        Cursor cPostcode = resolver.query(CommonDataKinds.StructuredPostal.CONTENT_URI,
                null,
                CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? ",
                new String[]{contactsId}, null);
        // One entry is added per postal row, even when all three parts are null, which gives an
        // empty string.
        while(cPostcode.moveToNext()) {
            String contactsAddress = "";
						String region = cPostcode.getString(cPostcode.getColumnIndex(CommonDataKinds.StructuredPostal.REGION)); // fu
						String city = cPostcode.getString(cPostcode.getColumnIndex(CommonDataKinds.StructuredPostal.CITY));// gun
						String street = cPostcode.getString(cPostcode.getColumnIndex(CommonDataKinds.StructuredPostal.STREET)); // chiban

						// Parts are joined with no separator in region, city, street order, and
						// newlines are then removed, e.g. region "R", a null city and street "S1"
						// newline "S2" give "RS1S2".
						if(region != null){
							contactsAddress += region;
						}

						if(city != null){
							contactsAddress += city;
						}

						if(street != null){
							contactsAddress += street;
						}

						contactsAddress = contactsAddress.replaceAll("\n","");
            addresses.add(contactsAddress);
        }
        cPostcode.close();

		return addresses;
	}
	public List<String> getPostCode(String contactsId) {
		List<String> postCodes = new ArrayList<String>();
        Cursor cPostcode = resolver.query(CommonDataKinds.StructuredPostal.CONTENT_URI,
                null,
                CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? ",
                new String[]{contactsId}, null);
        while(cPostcode.moveToNext()) {
        	// Only non-null postcodes are kept, so positions in this list need not line up with
        	// getAddress for the same contact.
        	String postcode = cPostcode.getString(cPostcode.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE));
        	if(postcode != null) {
        		postCodes.add(postcode);
        	}
        }
        cPostcode.close();

		return postCodes;
	}
	public List<String> getOrganization(String contactsId) {
		List<String> organizations = new ArrayList<String>();
 // The general data table holds every data kind for the contact, so rows are filtered by MIME type
 // below to keep only organization rows.
 Cursor cOrganization = resolver.query(ContactsContract.Data.CONTENT_URI,
                null,
                CommonDataKinds.Organization.CONTACT_ID + " = ?",
                new String[]{contactsId}, null);
        while(cOrganization.moveToNext()) {
            if(CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(cOrganization.getString(
                            cOrganization.getColumnIndex(ContactsContract.Data.MIMETYPE)))){
                String company = cOrganization.getString(cOrganization.getColumnIndex(
                            CommonDataKinds.Organization.COMPANY));
                // Only the company name is collected; other organization fields are not read.
                if(company != null){
                	organizations.add(company);
                }
            }
        }
        cOrganization.close();

		return organizations;
	}
}
