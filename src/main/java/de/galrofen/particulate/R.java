package de.galrofen.particulate;

public final class R {

    private R() {
        // do not instantiate
    }

    public static final class string {

        private string() {
            // do not instantiate
        }

        public static final int app_name = 2131624002;
    }

}
