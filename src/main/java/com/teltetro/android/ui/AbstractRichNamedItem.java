/*
 * Base row layout for list items. It inflates rich_named_item into itself as a horizontal row of
 * image, content and footer, and registers itself as its own click listener, so subclasses only
 * implement onClick. Subclasses override setItem, call super first to store the item and apply
 * colors, then fill the views.
 */
package com.teltetro.android.ui;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetro.android.R;
import com.teltetro.android.util.AndroidColors;

/**
 * Display of a rich named item: a guest, animator, ... Needs to be overridden
 */
public abstract class AbstractRichNamedItem<T> extends LinearLayout implements View.OnClickListener {
  protected T item;
  protected NetworkCircleImageView image;
  protected TextView content;
  protected TextView footer;

  public AbstractRichNamedItem(Context context) {
    super(context);
    _initialize(context);
  }

  public AbstractRichNamedItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    _initialize(context);
  }

  /**
   * Called from both constructors; CommentItem overrides it and calls super first, so the inflated
   * layout exists before extra views are looked up.
   */
  protected void _initialize(Context context) {
    LayoutInflater.from(context).inflate(R.layout.rich_named_item, this, true);
    image = (NetworkCircleImageView) findViewById(R.id.rich_named_item_image);
    content = (TextView) findViewById(R.id.rich_named_item_content);
    footer = (TextView) findViewById(R.id.rich_named_item_footer);

    setOrientation(HORIZONTAL);
    setOnClickListener(this);
  }

  public void setFooterText(String text) {
    if (footer == null) {
      return;
    }
    // Null or empty text sets the footer to GONE so it takes no space.
    if (text == null || text.length() <= 0) {
      footer.setVisibility(GONE);
    } else {
      footer.setVisibility(VISIBLE);
      footer.setText(text);
    }
  }

  /**
   * Subclasses must call this first; it stores the item even when it is null and colors the image,
   * content and footer through colors.
   */
  @CallSuper
  public AbstractRichNamedItem<T> setItem(@NonNull final AndroidColors colors, T item) {
    this.item = item;
    colors.setColor(image);
    colors.setColor(content);
    colors.setColor(footer);
    return null;
  }
}
