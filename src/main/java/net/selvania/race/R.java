package net.selvania.race;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bleu1=0x7f020000;
        public static final int bleu2=0x7f020001;
        public static final int bleu3=0x7f020002;
        public static final int boat1=0x7f020003;
        public static final int boat2=0x7f020004;
        public static final int boat3=0x7f020005;
        public static final int boutonblack=0x7f020006;
        public static final int ciel=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int merbleue=0x7f020009;
        public static final int merfond=0x7f02000a;
        public static final int rocher=0x7f02000b;
        public static final int rouge1=0x7f02000c;
        public static final int rouge2=0x7f02000d;
        public static final int rouge3=0x7f02000e;
        public static final int traine=0x7f02000f;
        public static final int trainedroite=0x7f020010;
        public static final int trainegauche=0x7f020011;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
