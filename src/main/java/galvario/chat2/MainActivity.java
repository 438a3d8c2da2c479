package galvario.chat2;

// The screen that a login opens; nothing more of it is known.
public class MainActivity extends BaseActivity {
}
