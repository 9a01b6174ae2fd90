package ui;

import androidx.appcompat.app.AppCompatActivity;

/** Common base of the app's activities (MainActivity, the skyline activities). */
public class BaseActivity2 extends AppCompatActivity {
}
