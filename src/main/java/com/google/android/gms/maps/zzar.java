/*
 * Rebuilds a StreetViewPanoramaOptions from a SafeParcel-encoded Parcel. createFromParcel reads
 * field headers until the end position reported by the object header, keeps each known field in a
 * local, and skips ids it does not know. After ensureAtEnd it builds the options, sets default
 * values, then assigns the fields that were read, passing each flag byte through zza.zzb. newArray
 * supplies the typed array that Parcelable.Creator requires.
 */
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewSource;

public final class zzar implements Parcelable.Creator<StreetViewPanoramaOptions> {
    public zzar() {
    }

    @Override
    public final StreetViewPanoramaOptions createFromParcel(Parcel in) {
        // The returned int is the Parcel position where this object's payload ends, and the loop
        // below stops there.
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(in);
        // A null local means its field id never appeared, and that null is stored on the options
        // unchanged.
        StreetViewPanoramaCamera streetViewPanoramaCamera = null;
        LatLng latLng = null;
        Integer num = null;
        StreetViewSource streetViewSource = null;
        String str = null;
        // Boolean options are stored as encoded bytes.
        byte firstFlag = 0;
        byte secondFlag = 0;
        byte thirdFlag = 0;
        byte fourthFlag = 0;
        byte fifthFlag = 0;
        while (in.dataPosition() < validateObjectHeader) {
            // The header carries both the field id and the field length; casting to char keeps its
            // low 16 bits, which pick the case.
            int readHeader = SafeParcelReader.readHeader(in);
            switch ((char) readHeader) {
                // Ids 2 to 5 hold the camera, a string, the position and an Integer, each read
                // with the reader that matches its type.
                case 2:
                    streetViewPanoramaCamera = (StreetViewPanoramaCamera) SafeParcelReader.createParcelable(in, readHeader, StreetViewPanoramaCamera.CREATOR);
                    break;
                case 3:
                    str = SafeParcelReader.createString(in, readHeader);
                    break;
                case 4:
                    latLng = (LatLng) SafeParcelReader.createParcelable(in, readHeader, LatLng.CREATOR);
                    break;
                case 5:
                    num = SafeParcelReader.readIntegerObject(in, readHeader);
                    break;
                case 6:
                    // Ids 6 to 10 fill the five flag bytes in order, so id 6 ends up in zze and id
                    // 10 in zzi.
                    firstFlag = SafeParcelReader.readByte(in, readHeader);
                    break;
                case 7:
                    secondFlag = SafeParcelReader.readByte(in, readHeader);
                    break;
                case 8:
                    thirdFlag = SafeParcelReader.readByte(in, readHeader);
                    break;
                case 9:
                    fourthFlag = SafeParcelReader.readByte(in, readHeader);
                    break;
                case 10:
                    fifthFlag = SafeParcelReader.readByte(in, readHeader);
                    break;
                case 11:
                    streetViewSource = (StreetViewSource) SafeParcelReader.createParcelable(in, readHeader, StreetViewSource.CREATOR);
                    break;
                default:
                    // Unknown ids are stepped over by their length, so extra fields from another
                    // writer do not stop the parse.
                    SafeParcelReader.skipUnknownField(in, readHeader);
                    break;
            }
        }
        // Fails if reading did not finish exactly at the end position, so a malformed length is
        // rejected before any object is built.
        SafeParcelReader.ensureAtEnd(in, validateObjectHeader);
        StreetViewPanoramaOptions streetViewPanoramaOptions = new StreetViewPanoramaOptions();
        // zze through zzh and zzj get these defaults first; zzi gets none here.
        Boolean trueValue = Boolean.valueOf(true);
        streetViewPanoramaOptions.zze = trueValue;
        streetViewPanoramaOptions.zzf = trueValue;
        streetViewPanoramaOptions.zzg = trueValue;
        streetViewPanoramaOptions.zzh = trueValue;
        streetViewPanoramaOptions.zzj = StreetViewSource.DEFAULT;
        streetViewPanoramaOptions.zza_2 = streetViewPanoramaCamera;
        streetViewPanoramaOptions.zzc = latLng;
        streetViewPanoramaOptions.zzd = num;
        streetViewPanoramaOptions.zzb = str;
        // Each flag byte is converted by zza.zzb before it is stored in its Boolean field.
        streetViewPanoramaOptions.zze = com.google.android.gms.maps.internal.zza.zzb(firstFlag);
        streetViewPanoramaOptions.zzf = com.google.android.gms.maps.internal.zza.zzb(secondFlag);
        streetViewPanoramaOptions.zzg = com.google.android.gms.maps.internal.zza.zzb(thirdFlag);
        streetViewPanoramaOptions.zzh = com.google.android.gms.maps.internal.zza.zzb(fourthFlag);
        streetViewPanoramaOptions.zzi = com.google.android.gms.maps.internal.zza.zzb(fifthFlag);
        // If id 11 was never read, zzj ends up null rather than StreetViewSource.DEFAULT.
        streetViewPanoramaOptions.zzj = streetViewSource;
        return streetViewPanoramaOptions;
    }

    @Override
    public final StreetViewPanoramaOptions[] newArray(int size) {
        return new StreetViewPanoramaOptions[size];
    }
}
