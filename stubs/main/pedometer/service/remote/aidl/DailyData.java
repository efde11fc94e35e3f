// Stand-in for the parcelable that another app's pedometer service returns from getDailyData
// (no registry serves it): one value of the asked day and data kind.
package pedometer.service.remote.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class DailyData implements Parcelable {
    private final long value;

    public DailyData(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(value);
    }

    public static final Creator<DailyData> CREATOR = new Creator<DailyData>() {
        @Override
        public DailyData createFromParcel(Parcel in) {
            return new DailyData(in.readLong());
        }

        @Override
        public DailyData[] newArray(int size) {
            return new DailyData[size];
        }
    };
}
