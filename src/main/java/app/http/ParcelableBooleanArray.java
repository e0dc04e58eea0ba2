/*
 * Makes SparseBooleanArray Parcelable. writeToParcel writes the size, then all keys, then all
 * values, each as an array in index order. CREATOR reads the same three items in the same order
 * and puts each pair back.
 */
package app.http;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

public class ParcelableBooleanArray extends SparseBooleanArray implements Parcelable {
    public static final Creator<ParcelableBooleanArray> CREATOR = new Creator<ParcelableBooleanArray>() {
        @Override
        public ParcelableBooleanArray createFromParcel(Parcel source) {
            final ParcelableBooleanArray result = new ParcelableBooleanArray();
            // writeIntArray and writeBooleanArray also store their own lengths. readIntArray and
            // readBooleanArray check them against these preallocated arrays, so the count must
            // match what was written.
            final int count = source.readInt();
            final int[] keys = new int[count];
            final boolean[] val = new boolean[count];

            source.readIntArray(keys);
            source.readBooleanArray(val);

            for (int i = 0; i < count; ++i) {
                result.put(keys[i], val[i]);
            }

            return result;
        }

        @Override
        public ParcelableBooleanArray[] newArray(int size) {
            return new ParcelableBooleanArray[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // keyAt and valueAt walk the entries in ascending key order, so keys[i] and val[i] always
        // describe the same entry.
        final int[] keys = new int[this.size()];
        final boolean[] val = new boolean[this.size()];

        for (int i = 0; i < this.size(); ++i) {
            keys[i] = this.keyAt(i);
            val[i] = this.valueAt(i);
        }

        dest.writeInt(this.size());
        dest.writeIntArray(keys);
        dest.writeBooleanArray(val);
    }


}
