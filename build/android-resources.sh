#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes on the
# class paths, makes R and the resource table with Debian's aapt, and writes the file through
# which Robolectric finds the app's resources and manifest.
set -e
FRAMEWORK_RES="$1"
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar
RES_ARGS=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        case "$name" in
            androidx.test.*) unzip -q -o "$dir/classes.jar" -d $T/test-classes ;;
            *) unzip -q -o "$dir/classes.jar" -d $T/classes ;;
        esac
    fi
    case "$name" in
        androidx.*) ;;
        *) [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res") ;;
    esac
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I "$FRAMEWORK_RES" -J $T/generated-sources/r \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.recyclerview:android.support.v7.cardview:android.support.mediacompat:android.support.fragment:android.support.coreui:android.support.coreutils \
    -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mitavik.taotaozhuan
PROPS

# The backend replacement's certificate for https, for every host in stubs/hosts; the test JVM
# trusts it through javax.net.ssl.trustStore.
if [ ! -f $T/backend.jks ]; then
    SAN=$(awk '!/^#/ && NF == 2 { printf "%sdns:%s", (n++ ? "," : ""), $2 }' stubs/hosts)
    keytool -genkeypair -keystore $T/backend.jks -storepass backend -keypass backend -alias backend \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example -ext "SAN=$SAN" >/dev/null 2>&1
    keytool -exportcert -keystore $T/backend.jks -storepass backend -alias backend -file $T/backend.cer >/dev/null 2>&1
    keytool -importcert -noprompt -keystore $T/backend-trust.jks -storepass backend -alias backend \
        -file $T/backend.cer >/dev/null 2>&1
fi
