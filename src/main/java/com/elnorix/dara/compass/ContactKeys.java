/*
 * Holds string constants for contact and barcode handling: the names of ZXing parsed result types,
 * and parallel arrays of field keys for up to three phone numbers and three email addresses.
 */
package com.elnorix.dara.compass;

import com.google.zxing.client.result.ParsedResultType;

final class ContactKeys 
{

	/**
	 * Each constant is the enum name of a ParsedResultType value, so it equals that type's name()
	 * string.
	 */
	public static final class BarcodeFormatNames 
	{
        public static final String textFormat = ParsedResultType.TEXT.name();
        public static final String isbnFormat = ParsedResultType.ISBN.name();

        public static final String productFormat = ParsedResultType.PRODUCT.name();
        public static final String emailAddressFormat = ParsedResultType.EMAIL_ADDRESS.name();
        public static final String telFormat = ParsedResultType.TEL.name();
        public static final String smsFormat = ParsedResultType.SMS.name();

        public static final String wifiFormat = ParsedResultType.WIFI.name();
        public static final String calendarFormat = ParsedResultType.CALENDAR.name();
        public static final String addressBookFormat = ParsedResultType.ADDRESSBOOK.name();
        public static final String geoFormat = ParsedResultType.GEO.name();
    }
	
	/**
	 * Index 0, 1 and 2 of phoneFields line up with the same index of phoneTypeFields, giving up to
	 * three phone entries, each with its own type key.
	 */
	public static final String[] phoneFields = new String[] {"phone", "secondary_phone", "tertiary_phone"};
	public static final String[] phoneTypeFields = new String[] {"phone_type", "secondary_phone_type", "tertiary_phone_type"};

	/**
	 * The email keys pair up by index in the same way as the phone keys.
	 */
	public static final String[] emailFields = new String[] {"email", "secondary_email", "tertiary_email"};
	public static final String[] emailTypeFields = new String[] {"email_type", "secondary_email_type", "tertiary_email_type"};
}
