/*
 * Paints the sprites that GameCore reports for a rectangle. render draws them as tiles through a
 * TileScroller, and drawSprites draws them directly with clipping. Both read a packed output
 * buffer of 8 ints per sprite: slots 0 and 1 hold the position, slot 3 a z value and slot 4 the
 * tile index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer implements TilePainter{

    private int originX,originY;

    public final void render(TileScroller scroller,int dirty_x,int dirty_y,int viewX,int viewY,int viewW,int viewH) {

        // These locals shadow the fields and give the view origin relative to this renderer's
        // offset.
        int originX=viewX-this.originX, originY=viewY-this.originY;

        Renderer.setBounds(scratch, originX, originY, viewW, viewH);
        
        // collectSprites fills cellOutBuffer and returns how many 8-int records it wrote.
        int spriteCount=GameCore.collectSprites(scratch);
        if(spriteCount>0){
            int[] sprites=GameCore.cellOutBuffer();
            int sprite=0;
            for(int i=0;i<spriteCount;i++){

                int tileIx=sprites[sprite+4];
                int tx=sprites[sprite+0];
                int ty=sprites[sprite+1];
                if(scroller.isRectVisible(dirty_x, dirty_y, viewW, viewH)){
                    scroller.drawTile(tileIx, dirty_x-originX+tx, dirty_y-originY+ty);
                }
                sprite+=8;
            }
        }
    }

    public final void drawSprites(Graphics g,int[] rect){

        int dirty_x=rect[0], dirty_y=rect[1];
        int dirty_x0=dirty_x-originX, dirty_y0=dirty_y-originY;

        int spriteCount=GameCore.collectSprites(rect);
        if(spriteCount>0){
            Gfx.pushClip(g);
            
            int[] sprites=GameCore.cellOutBuffer();
            int sprite=0;
            for(int i=0;i<spriteCount;i++){

                int z=sprites[sprite+3];


                // Only sprites whose z value is greater than rect[3] are drawn here.
                if(z>rect[3]){
                    int tileIx=sprites[sprite+4];
                    int tx=sprites[sprite+0];
                    int ty=sprites[sprite+1];

                    if(Gfx.clipRect(g,rect)){
                        // dirty_x - dirty_x0 equals originX, so each sprite lands at originX + tx,
                        // originY + ty.
                        Gfx.drawSprite(tileIx, dirty_x-dirty_x0+tx, dirty_y-dirty_y0+ty, Graphics.TOP|Graphics.LEFT);
                    }
                }
                sprite+=8;
            }
            Gfx.popClip(g);
        }
    }

    private static final int[] scratch=new int[4];
}
