package expo.modules.bematechfiscal;

public final class R
{
    private R()
    {
    }

    public static final class xml
    {
        public static int bematech_device_filter = 0x7f150000;

        private xml()
        {
        }
    }
}
