package app.ui;

public final class AgeGenderPrompt extends ScreenHandler {
   private final MainScreen owner;

   AgeGenderPrompt(MainScreen owner, MainScreen parent) {
      super(parent);
      this.owner = owner;
   }

   /**
    * OK is always offered, but Skip only when age_gender is 1. The stored value must be an Integer
    * or the cast throws.
    */
   public final void showAgePrompt() {
      ItemContainer container = (ItemContainer)this.owner.getPanel(Screen.AGE_GENDER).getContent();
      int ageGender = ((Integer)container.getValue("age_gender")).intValue();
      MainScreen.softKeyBarOf(this.owner).setKey(0, this.owner.strings.translate("%TXT_OK%"), Actions.CONFIRM, null);
      if(ageGender == 1) {
         MainScreen.softKeyBarOf(this.owner).setKey(2, this.owner.strings.translate("%TXT_SKIP%"), Actions.SKIP, null);
      }

      this.handleSelect();
   }
}
