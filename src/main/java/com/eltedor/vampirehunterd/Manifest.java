package com.eltedor.vampirehunterd;

public final class Manifest {
    public static final class permission {
        /**
         * Must match the C2D_MESSAGE permission name declared for this package.
         */
        public static final String C2D_MESSAGE="com.eltedor.vampirehunterd.permission.C2D_MESSAGE";
    }
}
