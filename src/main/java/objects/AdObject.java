/*
 * Holds one ad's seven text fields and carries them across Parcel boundaries. writeToParcel writes
 * the fields in constructor order, and the private Parcel constructor reads them back through the
 * public one, so the two orders must change together.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

//A class representation of one ad from the ad server
public class AdObject implements Parcelable {

    private String userId;
    private String country;
    private String name;
    private String packageName;
    /**
     * Icon name, the key for the ad's bitmap in AdCache and in the bitmaps stored in preferences.
     */
    private String icon;
    private String description;
    private String type;

    public AdObject(String userId, String country, String name, String packageName, String icon, String description, String type) {
        this.userId = userId;
        this.country = country;
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
        this.description = description;
        this.type = type;
    }

    /**
     * Each readString call takes the next string written, so the argument order here is the read
     * order.
     */
    private AdObject(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getUserId() {
        return userId;
    }

    public String getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the constructor that reads it back.
        dest.writeString(userId);
        dest.writeString(country);
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeString(icon);
        dest.writeString(description);
        dest.writeString(type);
    }

    /**
     * Parcelable requires this static CREATOR, which rebuilds single ads and arrays of them from a
     * Parcel.
     */
    public static final Creator<AdObject> CREATOR = new Creator<AdObject>() {
        @Override
        public AdObject createFromParcel(Parcel in) {
            return new AdObject(in);
        }

        @Override
        public AdObject[] newArray(int size) {
            return new AdObject[size];
        }
    };
}
