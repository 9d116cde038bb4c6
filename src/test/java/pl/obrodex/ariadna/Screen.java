package pl.obrodex.ariadna;

/** Test helper: reads the pixels of Phone.screen(), a main screen 176 pixels wide. */
final class Screen {
    static final int WIDTH = 176;

    private Screen() {
    }

    /** Dark pixels in the middle band of rows, between two fractions of the width. */
    static int dark(int[] pixels, double from, double to) {
        // A 176×208 screen gives 208 rows, and the band then spans rows 83 to 123.
        int height = pixels.length / WIDTH;
        int count = 0;
        for (int y = height * 2 / 5; y < height * 3 / 5; y++) {
            for (int x = (int) (WIDTH * from); x < WIDTH * to; x++) {
                // Only the low byte is tested, and below 0x40 counts as dark.
                if ((pixels[y * WIDTH + x] & 0xFF) < 0x40) count++;
            }
        }
        return count;
    }

    /** How many pixels of the volume bar's middle row are filled. */
    static int volumeBar(int[] pixels) {
        int count = 0;
        for (int x = 0; x < WIDTH; x++) {
            // Row 4 is read. The whole int must equal 0x555555, so the high byte must be zero too.
            if (pixels[4 * WIDTH + x] == 0x555555) count++;
        }
        return count;
    }
}
