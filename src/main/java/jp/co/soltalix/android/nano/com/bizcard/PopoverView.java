/*
 * A FrameLayout that inflates one layout as its only child. When shown, it adds itself full size
 * over a parent ViewGroup and places the child beside a rectangle using margins.
 * setContentSizeForViewInPopover must be called before showing, because that size sets both the
 * child's dimensions and its offsets. Delegate callbacks bracket both showing and dismissing, and
 * dismissing removes this view from its current parent.
 */
package jp.co.soltalix.android.nano.com.bizcard;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 指定した矩形の横にレイアウトを表示するポップオーバー
 */
public class PopoverView extends FrameLayout {

	/**
	 * 表示・非表示の前後に呼ばれるデリゲート
	 */
	public interface PopoverViewDelegate {
		void popoverViewWillShow(PopoverView view);

		void popoverViewDidShow(PopoverView view);

		void popoverViewWillDismiss(PopoverView view);

		void popoverViewDidDismiss(PopoverView view);
	}

	private PopoverViewDelegate delegate;
	// ポップオーバーの中身
	private View popoverView;
	private Point contentSize;

	public PopoverView(Context context, int layoutId) {
		super(context);
		// Inflated against this view so its layout params resolve, but with attachToRoot false,
		// then added explicitly.
		popoverView = LayoutInflater.from(context).inflate(layoutId, this, false);
		addView(popoverView);
	}

	public void setDelegate(PopoverViewDelegate delegate) {
		this.delegate = delegate;
	}

	public void setContentSizeForViewInPopover(Point size) {
		contentSize = size;
	}

	/**
	 * 矩形の横に表示する
	 *
	 * @param group 表示先の親レイアウト
	 * @param rect 基準の矩形
	 * @param arrowDirection 矢印の向き 1:上(矩形の下) 2:下(矩形の上) 4:左(矩形の右) 8:右(矩形の左)
	 * @param animated アニメーション有無
	 * @param isLeft 矩形の左端に揃える
	 */
	public void showPopoverFromRectInViewGroup(ViewGroup group, Rect rect, int arrowDirection,
			boolean animated, boolean isLeft) {
		if (delegate != null) {
			delegate.popoverViewWillShow(this);
		}
		LayoutParams params = new LayoutParams(contentSize.x, contentSize.y);
		// The content is first centred on the rect, then the arrow direction overrides one axis.
		// Example: rect (100,200)-(300,260) with size 200x100 gives left 200-100=100 and top
		// 230-50=180; direction 1 sets top to 260 (below), direction 8 sets left to 100-200=-100;
		// other values keep the centred place.
		params.leftMargin = isLeft ? rect.left : rect.centerX() - contentSize.x / 2;
		params.topMargin = rect.centerY() - contentSize.y / 2;
		switch (arrowDirection) {
		case 1:
			params.topMargin = rect.bottom;
			break;
		case 2:
			params.topMargin = rect.top - contentSize.y;
			break;
		case 4:
			params.leftMargin = rect.right;
			break;
		case 8:
			params.leftMargin = rect.left - contentSize.x;
			break;
		default:
			break;
		}
		popoverView.setLayoutParams(params);
		// Filling the parent makes the child's margins count from the parent's top-left corner.
		group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (delegate != null) {
			delegate.popoverViewDidShow(this);
		}
	}

	/**
	 * 親レイアウトから外す
	 */
	public void dissmissPopover(boolean animated) {
		if (delegate != null) {
			delegate.popoverViewWillDismiss(this);
		}
		((ViewGroup) getParent()).removeView(this);
		if (delegate != null) {
			delegate.popoverViewDidDismiss(this);
		}
	}
}
