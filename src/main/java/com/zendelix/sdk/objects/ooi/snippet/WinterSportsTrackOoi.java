/*
 * Abstract base for winter-sports track snippets that adds open state, length, route number and
 * bounding box to Ooi. Values are collected by the self-typed WintersportsTrackOoiBaseBuilder,
 * whose setters return self() and whose copy constructor takes all four values from an existing
 * track. The constructor copies them into final fields and replaces a null open state with
 * UNKNOWN. Subclasses must supply newBuilder and a builder with build and self, and validity
 * requires non-null id, title and type.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.OpenState;

public abstract class WinterSportsTrackOoi extends Ooi implements WinterSportsTrackOoiSnippet
{

  public static abstract class WintersportsTrackOoiBaseBuilder<T extends WintersportsTrackOoiBaseBuilder<T , V>, V extends WinterSportsTrackOoi> extends OoiBaseBuilder<T , V>
  {

    private OpenState mOpenState;
    /**
     * Being an int, the length is 0 when JSON omits it or length() is never called.
     */
    private int mLength;
    private String mNumber;
    private BoundingBox mBbox;

    public WintersportsTrackOoiBaseBuilder()
    {
    }

    public WintersportsTrackOoiBaseBuilder(WinterSportsTrackOoi winterSportsTrackOoi)
    {
      super(winterSportsTrackOoi);
      // The copy assigns the same object references, so the new builder shares the source's
      // BoundingBox instance.
      mOpenState = winterSportsTrackOoi.mOpenState;
      mLength = winterSportsTrackOoi.mLength;
      mNumber = winterSportsTrackOoi.mNumber;
      mBbox = winterSportsTrackOoi.mBbox;
    }

    /**
     * The open state of the way
     * 
     * @param openState use a constant from the {@link OpenState} class or {@link OpenState#UNKNOWN}
     */
    @JsonProperty("openState")
    public T openState(OpenState openState)
    {
      // Null is accepted here and is turned into UNKNOWN by the constructor.
      mOpenState = openState;
      return self();
    }

    /**
     * The length of the way
     * 
     * @param length the length
     */
    @JsonProperty("length")
    public T length(int length)
    {
      mLength = length;
      return self();
    }

    /**
     * The number of the way
     * 
     * @param number the number
     */
    @JsonProperty("number")
    public T number(String number)
    {
      mNumber = number;
      return self();
    }

    /**
     * The bounding box of the way
     * 
     * @param bbox the <em>BoundingBox</em>
     */
    @JsonProperty("bbox")
    public T bbox(BoundingBox bbox)
    {
      mBbox = bbox;
      return self();
    }

  }

  
  private final OpenState mOpenState;

  private final int mLength;

  private final String mNumber;

  private final BoundingBox mBbox;
  
  public WinterSportsTrackOoi(WintersportsTrackOoiBaseBuilder<?, ? extends WinterSportsTrackOoi> builder)
  {
    super(builder);
    // Mapping null to UNKNOWN means getOpenState never returns null.
    mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
    // An unset length arrives as 0, which cannot be told apart from an explicit zero.
    mLength = builder.mLength;
    mNumber = builder.mNumber;
    // The bbox stays null when it is unset or given as JSON null.
    mBbox = builder.mBbox;
  }
  
  @Override
  public OpenState getOpenState()
  {
    return mOpenState;
  }
  
  @Override
  public int getLength()
  {
    return mLength;
  }
  
  @Override
  public String getNumber()
  {
    return mNumber;
  }
  
  @Override
  public BoundingBox getBbox()
  {
    return mBbox;
  }
  
  /**
   * Re-declaring this as abstract narrows the return type, so each subclass must return a builder
   * from this family.
   */
  @Override
  public abstract WintersportsTrackOoiBaseBuilder<?, ? extends WinterSportsTrackOoi> newBuilder();

  @Override
  public boolean isValid()
  {
    // Only the identity fields are required, and track-specific values are ignored.
    return getId() != null && getTitle() != null && getType() != null;
  }


  @Override
  public void apply(OoiSnippetAction action)
  {
    // The dispatch uses this base type, so a subclass must override apply to reach a more specific
    // handle overload, as WinterHikingTrackSnippet does.
    action.handle(this);
  }

}
