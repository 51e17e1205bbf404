package com.brivalio.vn.model;

public class LogoConfig {

    private boolean useDefaultLogo;
    private String url;
    private int width;
    private int height;
    private int topMargin;
    private int rightMargin;
    private int bottomMargin;
    private int leftMargin;
    private boolean top;
    private boolean right;
    private boolean bottom;
    private boolean left;

    public LogoConfig(boolean useDefaultLogo, String url, int width, int height, int topMargin, int rightMargin, int bottomMargin, int leftMargin, boolean top, boolean right, boolean bottom, boolean left) {
        this.useDefaultLogo = useDefaultLogo;
        this.url = url;
        this.width = width;
        this.height = height;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
        this.leftMargin = leftMargin;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    public boolean isUseDefaultLogo() {
        return useDefaultLogo;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public boolean isBottom() {
        return bottom;
    }

    public boolean isLeft() {
        return left;
    }
}
