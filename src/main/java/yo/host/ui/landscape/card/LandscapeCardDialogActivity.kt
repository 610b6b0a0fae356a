/*
 * Hosts the landscape card (LandscapeCardFragment): the intent's extras are the card's arguments
 * (item, locationId, commentHex, domain, scrollToComments); back goes to the card first.
 */
package yo.host.ui.landscape.card

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import app.landscape.card.LandscapeCardFragment
import yo.app.R

/**
 * Shows LandscapeCardFragment in the main_content container, with the launching intent's extras as
 * its arguments. Back is offered to the card first, and the activity finishes only when the card
 * does not take it.
 */
class LandscapeCardDialogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        // Only on first creation: after recreation the fragment manager restores the card under
        // TAG, so adding it again would stack a second card.
        if (savedInstanceState == null) {
            val fragment = LandscapeCardFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().add(R.id.main_content, fragment, TAG).commitNow()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val card = supportFragmentManager.findFragmentByTag(TAG) as? LandscapeCardFragment
                // A missing card also finishes.
                if (card == null || !card.doBackPressed()) finish()
            }
        })
    }

    companion object {
        private const val TAG = "LandscapeCardFragment"
    }
}
