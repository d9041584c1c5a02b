/*
 * Draws frames cut from one Image onto a Graphics, where each frame is a Rect of source pixels
 * inside the image. create starts every frame as the whole image, checkRegion narrows a frame to a
 * sub-area, and draw places a frame's top-left at a screen point, optionally limited by the
 * Graphics clip. clipArea, drawArea and screenRect are per-sprite scratch rectangles that draw
 * overwrites, and the remaining scratch values are static.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	
	private static boolean _Sprite__expression;
	private static int _Sprite__whileloop;
	private static int _Sprite__clipheight;
	private static int _Sprite__clipwidth;
	private static int _Sprite__clipx;
	private static int _Sprite__clipy;

	private static Rect[] _Sprite__SpriteRectArray;
	public int frameCount;
	public int frameHeight;
	public int frameWidth;
	public Image image;
	public Rect[] frames;

	public Rect clipArea;
	public Rect drawArea;
	public Rect screenRect;

	public static boolean checkRegion(Sprite _sprite, int _frame, int _X, int _Y, int _W, int _H) {
		if(_sprite==null) return false;
		if((_frame<0)||(_frame>(_sprite.frameCount-1))) return false;
		if((_X<0)||(_Y<0)) return false;
		if(_W<=0) return false;
		if(_H<=0) return false;
		// The region must lie wholly inside the image: with a 32-wide image, X=16 and W=16 pass
		// while W=17 fails.
		if(((_X+_W)>_sprite.image.getWidth())||((_Y+_H)>_sprite.image.getHeight())) return false;

		_Sprite__SpriteRectArray = _sprite.frames;
		// Converts the size to inclusive edges: X=16 and W=16 give left 16 and right 31.
		_Sprite__expression= Rect.set(_Sprite__SpriteRectArray[_frame], _X, _Y, ((_X+_W)-1), ((_Y+_H)-1));
		if(!_Sprite__expression) return false;

		return true;
	}
	
	public static Sprite create(int _frameCount, Image _img) {
		Sprite createSprite = new Sprite();
        _Sprite__expression = createSprite.initialize(_frameCount, _img);
		if(!_Sprite__expression) return null;
		return createSprite;
	}

	public static boolean setFrameHeight(Sprite _sprite, int _frame) {
		if(_sprite==null) return false;
		if((_frame<0)||(_frame>(_sprite.frameCount-1))) return false;

        _Sprite__expression = Rect.updateHeight(_sprite.frames[_frame]);
		if(!_Sprite__expression) return false;

		_sprite.frameHeight = _sprite.frames[_frame].height;

		return true;
	}

	public static boolean setFrameWidth(Sprite _sprite, int _frame) {
		if(_sprite==null) return false;
		if((_frame<0)||(_frame>(_sprite.frameCount-1))) return false;

		_Sprite__expression = Rect.updateWidth(_sprite.frames[_frame]);
		if(!_Sprite__expression) return false;

		_sprite.frameWidth = _sprite.frames[_frame].width;

		return true;
	}

	public static boolean draw(Sprite _sprite, int _frame, int _X, int _Y, boolean _clip, Graphics _grf) {
		if(_sprite == null) return false;
		if((_frame <0)||(_frame>(_sprite.frameCount-1))) return false;
		if(_grf==null) return false;

		if(_clip) {
			_Sprite__clipheight = _grf.getClipHeight();
			_Sprite__clipwidth  = _grf.getClipWidth();
			_Sprite__clipx = _grf.getClipX();
			_Sprite__clipy = _grf.getClipY();

			_Sprite__expression = Rect.set(_sprite.screenRect, _Sprite__clipx, _Sprite__clipy, ((_Sprite__clipx+_Sprite__clipwidth)-1), ((_Sprite__clipy+_Sprite__clipheight)-1));
			if(!_Sprite__expression) return false;

			_Sprite__expression = Rect.updateWidth(_sprite.frames[_frame]);
			_Sprite__expression &= Rect.updateHeight(_sprite.frames[_frame]);
			if(!_Sprite__expression) return false;

			// The destination rectangle has the frame's size, with its top-left at X,Y.
			_Sprite__expression = Rect.set(_sprite.drawArea, _X, _Y, ((_X+_sprite.frames[_frame].width)-1), ((_Y+_sprite.frames[_frame].height)-1));
			if(!_Sprite__expression) return false;

			// Only the part of the destination inside the saved clip is drawn; an empty
			// intersection skips drawImage altogether.
			_Sprite__expression = Rect.intersect(_sprite.clipArea, _sprite.screenRect, _sprite.drawArea);
			if(!_Sprite__expression) return false;

			_Sprite__expression = Rect.checkEmpty(_sprite.clipArea);
			if(!_Sprite__expression) return false;
			if(!_sprite.clipArea.empty) {

				_Sprite__expression = Rect.updateWidth(_sprite.clipArea);
				_Sprite__expression &= Rect.updateHeight(_sprite.clipArea);
				if(!_Sprite__expression) return false;

				_grf.setClip(_sprite.clipArea.left, _sprite.clipArea.top, _sprite.clipArea.width, _sprite.clipArea.height);
		
				// The whole image is drawn shifted by the frame's source offset, and the clip
				// hides everything outside the frame. A frame at left 16 drawn at X=40 puts the
				// image at 24, so image columns 16 to 31 appear at screen columns 40 to 55.
				_grf.drawImage(_sprite.image, (_X-_sprite.frames[_frame].left), (_Y-_sprite.frames[_frame].top), Graphics.TOP|Graphics.LEFT);
			}
		
			// Restores the caller's clip whether or not anything was drawn.
			_grf.setClip(_Sprite__clipx, _Sprite__clipy, _Sprite__clipwidth, _Sprite__clipheight);
		} else {
			_Sprite__expression = Rect.updateWidth(_sprite.frames[_frame]);
			_Sprite__expression &= Rect.updateHeight(_sprite.frames[_frame]);
			if(!_Sprite__expression) return false;

			_Sprite__expression = Rect.set(_sprite.drawArea, _X, _Y, ((_X+_sprite.frames[_frame].width)-1), ((_Y+_sprite.frames[_frame].height)-1));
			if(!_Sprite__expression) return false;

			// Without clipping only the left and top edges are clamped to the origin: X=-5 with a
			// 16-wide frame gives left -5 and right 10, clamped to 0..10, so 11 columns stay
			// visible.
			if(_sprite.drawArea.left<0) _sprite.drawArea.left = 0;
			if(_sprite.drawArea.top<0) _sprite.drawArea.top = 0;

			_Sprite__expression = Rect.updateWidth(_sprite.drawArea);
			_Sprite__expression &= Rect.updateHeight(_sprite.drawArea);
			if(!_Sprite__expression) return false;

			// This clip stays set on the Graphics after the call.
			_grf.setClip(_sprite.drawArea.left, _sprite.drawArea.top, _sprite.drawArea.width, _sprite.drawArea.height);

			_grf.drawImage(_sprite.image, (_X-_sprite.frames[_frame].left), (_Y-_sprite.frames[_frame].top), Graphics.TOP|Graphics.LEFT);
		}

		return true;
	}

	private boolean initialize(int _frameCount, Image _img) {
		if(_frameCount<=0) return false;
		if(_img==null) return false;

		image = _img;
		frameCount = _frameCount;
		frames = new Rect[frameCount];

		_Sprite__whileloop = frameCount;
		while(_Sprite__whileloop>0) {
			// Every frame starts as the full image, so a frame never narrowed by checkRegion draws
			// the whole image.
			frames[_Sprite__whileloop-1] = Rect.create(0, 0, (image.getWidth()-1), (image.getHeight()-1));
			if(frames[_Sprite__whileloop-1]==null) return false;
			_Sprite__whileloop--;
		}

		clipArea = Rect.createEmpty();
		if(clipArea==null) return false;

		screenRect = Rect.createEmpty();
		if(screenRect==null) return false;

		drawArea = Rect.createEmpty();
		if(drawArea==null) return false;

		return true;
	}
}
