/*
 * On selection from the age/gender panel, soft key 0 becomes OK and submits the survey. When the
 * panel's age_gender property equals 1, soft key 2 also becomes Skip. Selection then continues
 * through the base binding.
 */
package app.ui;

import com.ralnerex.messenger.Preferences;

public final class AgeGenderPrompt extends CommandBinding {
   private final MainScreen owner;

   AgeGenderPrompt(MainScreen owner, MainScreen parent) {
      super(parent);
      this.owner = owner;
   }

   public final boolean handleSelect() {
      FormItem container = (FormItem)this.owner.getPanel(Screen.AGE_GENDER).getContent();
      int ageGender = ((Integer)container.getProperty("age_gender")).intValue();
      MainScreen.softKeyBarOf(this.owner).setLabel(0, Preferences.getInstance().getText("%TXT_OK%"), ComposeResult.SUBMIT_SURVEY, null);
      if(ageGender == 1) {
         MainScreen.softKeyBarOf(this.owner).setLabel(2, Preferences.getInstance().getText("%TXT_SKIP%"), ComposeResult.SKIP_SURVEY, null);
      }

      return super.handleSelect();
   }
}
