// Flip pad cover geometry, in inches unless named otherwise. The Java side keeps the same values
// in FlipPad; FlipPadCoverConstantsSyncTests mirrors these by hand, so change both together.
const DOTS_PER_INCH = 300;
const BLEED_INCHES = 0.125;
const CANVAS_WIDTH_INCHES = 4.25;              // cover width with side bleed
const CANVAS_HEIGHT_INCHES = 6.875;            // front with bottom bleed
const BINDING_WIDTH_INCHES = 0.705;            // fold over the top of the pad
const TOP_WRAP_INCHES = 0.0625;                // full-frame photo runs this far past the binding
const BACK_COVER_HEIGHT_INCHES = 0.92;         // back strip with top bleed
const BORDER_SIZE_BLEED_MULTIPLIER = 1.5;
const BORDER_SIZE_INCHES = BLEED_INCHES * BORDER_SIZE_BLEED_MULTIPLIER;   // 0.1875, bordered layout
const TOTAL_COVER_HEIGHT_INCHES = BACK_COVER_HEIGHT_INCHES + BINDING_WIDTH_INCHES + CANVAS_HEIGHT_INCHES;  // 8.5
