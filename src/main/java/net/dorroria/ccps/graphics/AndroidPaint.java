/*
 * Extends Android's Paint to implement the package Paint interface, turning its cross-platform
 * settings into platform calls. Enum-valued settings map by constant name; shaders tile bitmaps;
 * font names pick a base typeface and style; text size is converted from dips to pixels.
 */
package net.dorroria.ccps.graphics;

import android.graphics.Shader;
import android.graphics.Typeface;

public final class AndroidPaint extends android.graphics.Paint implements net.dorroria.ccps.graphics.Paint {
    Float haloRadius = null;

    protected AndroidPaint() {
    }

    @Override
    public final void setBitmapShader(net.dorroria.ccps.graphics.Bitmap bitmap, Integer shaderBackgroundColor) {
        if (shaderBackgroundColor != null) {
            android.graphics.Bitmap tempBitmap = android.graphics.Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            tempBitmap.eraseColor(shaderBackgroundColor);
            android.graphics.Canvas tempCanvas = new android.graphics.Canvas(tempBitmap);
            tempCanvas.drawBitmap(((net.dorroria.ccps.graphics.AndroidBitmap) bitmap).getInnerBitmap(), 0, 0, null);
            super.setShader(new android.graphics.BitmapShader(tempBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        } else {
            super.setShader(new android.graphics.BitmapShader(((net.dorroria.ccps.graphics.AndroidBitmap) bitmap).getInnerBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
    }

    @Override
    public final void setDashPattern(float[] intervals) {
        // The dash pattern always starts at phase 0.
        super.setPathEffect(new android.graphics.DashPathEffect(intervals, 0));
    }

    @Override
    public final void setFontFamily(String familyName) {
        Typeface baseTypeface = Typeface.DEFAULT;
        if (familyName.equals("Monospace")) {
            baseTypeface = Typeface.MONOSPACE;
        } else if (familyName.equals("Sans Serif")) {
            baseTypeface = Typeface.SANS_SERIF;
        } else if (familyName.equals("Serif")) {
            baseTypeface = Typeface.SERIF;
        }

        boolean isItalic = familyName.contains("Oblique") || familyName.contains("Italic");
        boolean isBold = familyName.contains("Bold");
        int style = android.graphics.Typeface.NORMAL;
        if (isItalic) {
            style = isBold ? android.graphics.Typeface.BOLD_ITALIC : android.graphics.Typeface.ITALIC;
        } else if (isBold) {
            style = android.graphics.Typeface.BOLD;
        }
        super.setTypeface(Typeface.create(baseTypeface, style));
    }

    @Override
    public final void setShadowLayer(float radius, float haloXOffset, float haloYOffset, int haloColor) {
        super.setShadowLayer(radius, haloXOffset, haloYOffset, haloColor);
        // Remembers the last halo radius given, alongside the platform shadow layer.
        this.haloRadius = radius;
    }

    @Override
    public final void setStrokeCap(net.dorroria.ccps.graphics.Paint.Cap strokeCap) {
        // Maps by constant name, so each Cap name must match an Android Cap name or valueOf
        // throws; Join, Style and FillType follow the same rule.
        super.setStrokeCap(android.graphics.Paint.Cap.valueOf(strokeCap.name()));
    }

    @Override
    public final void setStrokeJoin(net.dorroria.ccps.graphics.Paint.Join strokeJoin) {
        super.setStrokeJoin(android.graphics.Paint.Join.valueOf(strokeJoin.name()));
    }

    @Override
    public final void setStyle(net.dorroria.ccps.graphics.Paint.Style style) {
        super.setStyle(android.graphics.Paint.Style.valueOf(style.name()));
    }

    @Override
    public final void setTextSize(float dipSize) {
        // The argument is in dips and is stored as pixels for the current display.
        super.setTextSize((float) GraphicsFactory.convertDipsToPixels(dipSize));
    }

}
