package com.vivo.datashare.sport.data.share;

public final class R {
    public static final class string {
        public static final int app_name = 2131558439;

        private string() {}
    }

    private R() {

    }
}
