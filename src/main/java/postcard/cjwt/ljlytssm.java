package postcard.cjwt;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.example.main6d2.R;

/** The help screen that opens when the card is unplugged: how to connect it again. */
public class ljlytssm extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView helpText = new TextView(this);
        helpText.setText(R.string.connect_help);
        setContentView(helpText);
    }
}
