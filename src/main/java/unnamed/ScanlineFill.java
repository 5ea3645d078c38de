/*
 * Fills a polygon whose vertices are in 10-bit fixed point, with 1024 units per pixel, using a
 * scanline method. Each non-horizontal edge writes its x crossing for every pixel row it spans
 * into shared static tables of 96 rows by 8 crossings. drawSpans then sorts each row's crossings
 * and draws lines between successive pairs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScanlineFill{

    public static final void fillPolygon(Graphics g, int[] xs, int xOffset, int[] ys, int yOffset, int count, int color){

        int min_y=Integer.MAX_VALUE, max_y=Integer.MIN_VALUE;
        int v1;
        for(int i=1;i<=count;i++){
            v1=ys[yOffset+i-1];
            if(v1<min_y)min_y=v1;
            if(v1>max_y)max_y=v1;
        }
        // Rounds up to whole pixel rows, e.g. 5000 becomes (5000 + 1023) >> 10 = 5.
        max_y+=0x3ff; max_y>>=10;
        min_y+=0x3ff; min_y>>=10;
        int ny=max_y-min_y;
        if (ny>=96) ny=95;

        for (int i=0; i<=ny; i++) {spanCounts[i]=0;}
        for(int i=1;i<=count;i++){
            // Edges run from vertex i-1 to i, and the last edge wraps back to vertex 0 to close
            // the polygon.
            int i_prev=i-1, i_next=(i<count? i : 0);
            int x0=xs[xOffset+i_prev], y0=ys[yOffset+i_prev];
            int x1=xs[xOffset+i_next], y1=ys[yOffset+i_next];
            if ((y1-y0)<0) {int tmp=y1; y1=y0; y0=tmp; tmp=x1; x1=x0; x0=tmp;
            } if ((y1-y0)==0) {continue;}
            // slopeX is the fixed-point x change per pixel row, since one row is 1024 y units.
            int slopeX=((x1-x0)<<10)/(y1-y0), px=x0;

            int d0=((y0+0x3ff)>>10)-min_y, d1=((y1+0x3ff)>>10)-min_y;
            if (d1>=96) d1=95;
            // Rows are half-open (d0 included, d1 excluded), so a vertex shared by two edges adds
            // one crossing, not two.
            for (int ny1=d0; ny1<d1; ny1++) {
                spanX[ny1][spanCounts[ny1]++]=px; px+=slopeX;
            }
        }
        drawSpans(g,0+ny,min_y,color);
    }

    private static final int[][] spanX=new int[96][8];
    private static int[] spanCounts=new int[96];

    private static final void drawSpans(Graphics g,int ny,int min_y,int color){
        g.setColor(color);

        // opaque colours fill every row, translucent ones every other row
        int n=((color&0xFF000000)==0xFF000000? 1 : 2);

        for(int i=0;i<ny;i+=n){
            int m=spanCounts[i];
            int[] spanX_=spanX[i];
            // Bubble sort of this row's crossings into ascending x, so that consecutive entries
            // form fill pairs.
            for (int j=0, m1=m-1; j<m1; j++)
                for (int j1=0, m2=m1-j; j1<m2; j1++)
                    if (spanX_[j1+1]<spanX_[j1]) {int tmp=spanX_[j1]; spanX_[j1]=spanX_[j1+1]; spanX_[j1+1]=tmp;}

            m>>=1;
            int l=min_y+i;
            for(int px0=0,j=0;j<m;j++){
                // Addition binds tighter than the shift, so each end is (x + 1023) >> 10, rounded
                // up to a pixel.
                g.drawLine(spanX_[px0++]+0x3ff>>10,l, spanX_[px0++]+0x3ff>>10,l);
            }
	}
    }
}
