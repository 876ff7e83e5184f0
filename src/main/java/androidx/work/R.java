package androidx.work;

/**
 * The R class of work-runtime's resources. The Android build would generate it from the library's
 * R.txt; this build takes only the library's classes, so it is kept here, and
 * res/values/public.xml pins the one resource that WorkManager reads to this id.
 */
public final class R {
    private R() {
    }

    public static final class bool {
        public static int workmanager_test_configuration = 0x7f030000;

        private bool() {
        }
    }
}
