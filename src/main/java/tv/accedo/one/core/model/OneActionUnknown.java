package tv.accedo.one.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Annotation;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.ObjectSerializer;

/**
 * The action that any unrecognised or unreadable "kind" decodes to; it does nothing.
 */
@Serializable
public final class OneActionUnknown extends OneAction {
    /**
     * The only instance: the constructor is private and createFromParcel returns this one, so
     * identity comparison holds.
     */
    public static final OneActionUnknown INSTANCE = new OneActionUnknown();
    // Same serializer as the one OneAction$Companion$1 lists for this object, created on first use
    private static final Lazy<KSerializer<OneActionUnknown>> $cachedSerializer$delegate =
            LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> new ObjectSerializer<>(
                    "tv.accedo.one.core.model.OneActionUnknown", INSTANCE,
                    new Annotation[]{
                            new OneAction$Companion$annotationImpl$kotlinx_serialization_json_JsonClassDiscriminator$0("kind")
                    }));

    private OneActionUnknown() {
        super(null);
    }

    /**
     * PUBLICATION may run the initializer more than once under contention, but every caller gets
     * the first stored serializer.
     */
    public final KSerializer<OneActionUnknown> serializer() {
        return $cachedSerializer$delegate.getValue();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Placeholder int, read back by createFromParcel, as in the other field-less actions.
        out.writeInt(1);
    }

    public static final class Creator implements Parcelable.Creator<OneActionUnknown> {
        @Override
        public final OneActionUnknown createFromParcel(Parcel in) {
            in.readInt();
            // An object: every parcel gives back the single instance.
            return OneActionUnknown.INSTANCE;
        }

        @Override
        public final OneActionUnknown[] newArray(int size) {
            return new OneActionUnknown[size];
        }
    }

    /**
     * Android finds the Creator through a field with exactly this name.
     */
    public static final Parcelable.Creator<OneActionUnknown> CREATOR = new OneActionUnknown.Creator();
}
