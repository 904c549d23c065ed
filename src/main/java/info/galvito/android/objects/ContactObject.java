/*
 * Holds the eight contact_list columns as fields with a getter and setter for each, plus the
 * Parcelable plumbing that rebuilds an equal object on the other side of an Intent. writeToParcel
 * writes the fields as an int, six strings and then an int. The Parcel constructor reads them back
 * in exactly that order. CREATOR is what Android calls to turn the parcel back into an object.
 */
package info.galvito.android.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One contact_list row. An id of 0 marks a township header row of the township list. It travels
 * to ContactDetailActivity as a Parcelable intent extra.
 */
public class ContactObject implements Parcelable {

    /**
     * Contacts with the same family_id make up a family; the detail page lists the contact's whole
     * family, as MainActivityTest checks.
     */
    private int family_id;
    private String name;
    private String mobile_phone;
    private String home_phone;
    private String address;
    private String parent;
    private String township;
    /**
     * Last column of contact_list; after an update it is the row's line number in the downloaded
     * CSV, and 0 on a header row.
     */
    private int id;

    public ContactObject() {
    }

    /**
     * Must read in the same order that writeToParcel writes; reordering or adding a field on only
     * one side shifts every later value, for example a string read where an int was written.
     */
    protected ContactObject(Parcel in) {
        family_id = in.readInt();
        name = in.readString();
        mobile_phone = in.readString();
        home_phone = in.readString();
        address = in.readString();
        parent = in.readString();
        township = in.readString();
        id = in.readInt();
    }

    /**
     * The two ints are written as raw ints, so a null string field round-trips as null while the
     * ints always come back as numbers.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(family_id);
        dest.writeString(name);
        dest.writeString(mobile_phone);
        dest.writeString(home_phone);
        dest.writeString(address);
        dest.writeString(parent);
        dest.writeString(township);
        dest.writeInt(id);
    }

    @Override
    public int describeContents() {
        // No file descriptors are flattened into the parcel, so there are no special contents to
        // report.
        return 0;
    }

    /**
     * Android finds this through reflection by its exact name, so it must stay public, static,
     * final and called CREATOR.
     */
    public static final Creator<ContactObject> CREATOR = new Creator<ContactObject>() {
        @Override
        public ContactObject createFromParcel(Parcel in) {
            return new ContactObject(in);
        }

        @Override
        public ContactObject[] newArray(int size) {
            return new ContactObject[size];
        }
    };

    public int getFamily_id() {
        return family_id;
    }

    public void setFamily_id(int family_id) {
        this.family_id = family_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile_phone() {
        return mobile_phone;
    }

    public void setMobile_phone(String mobile_phone) {
        this.mobile_phone = mobile_phone;
    }

    public String getHome_phone() {
        return home_phone;
    }

    public void setHome_phone(String home_phone) {
        this.home_phone = home_phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getTownship() {
        return township;
    }

    public void setTownship(String township) {
        this.township = township;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
