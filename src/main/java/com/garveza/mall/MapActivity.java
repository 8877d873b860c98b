/*
 * Shows a pannable OpenStreetMap tile map around a selected service location and, in pick mode,
 * returns the map center as a delivery pin. onCreate works out the starting center and zoom from
 * the intent extras, the repository's location record and any saved state, then builds a scrolling
 * column of labels, the TileMap view, zoom and navigation buttons, coordinate fields and a
 * Back/Save row. TileMap projects coordinates with Web Mercator, draws the tiles its memory cache
 * already holds and queues the missing ones on a two-thread pool. That pool reads a disk cache or
 * downloads each tile, then asks the view to redraw. TileMap holds the center, zoom and failure
 * state, which are copied into the coordinates text and the status label on the UI thread.
 */
package com.garveza.mall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MapActivity extends Activity {
    private static final int BLUE = Color.rgb(0, 104, 232);
    private static final int INK = Color.rgb(18, 38, 59);
    /**
     * Seven days in milliseconds (604,800,000). It is the default disk-cache freshness for tiles
     * whose responses give no usable expiry.
     */
    private static final long WEEK = 7L * 24L * 60L * 60L * 1000L;
    private TileMap map;
    private TextView coordinates, status;
    private double homeLatitude, homeLongitude;
    /**
     * NaN means there is no destination, so onDraw draws no marker; onCreate resets both fields to
     * NaN unless they form a valid pair.
     */
    private double destinationLatitude = Double.NaN;
    private double destinationLongitude = Double.NaN;
    private EditText latitudeField, longitudeField;
    /**
     * True when launched to choose a delivery pin, which adds the pin overlay drawn at the view's
     * center and the Save button.
     */
    private boolean pick;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String locationName = getIntent().getStringExtra("locationName");
        String selectedLocationId = getIntent().getStringExtra("locationId");
        if (locationName == null || locationName.trim().isEmpty()) {
            locationName = "Local service area";
        }
        JSONObject selectedLocation = Ui.find(RemoteMallRepository.get(this).snapshot().optJSONArray("locations"), selectedLocationId);
        boolean hasCenter = selectedLocation.has("latitude") && selectedLocation.has("longitude")
                && validCoordinates(selectedLocation.optDouble("latitude"), selectedLocation.optDouble("longitude"));
        // Without a valid configured latitude/longitude pair, the fixed fallback center is used
        // and hasCenter stays false, which also lowers the starting zoom below.
        homeLatitude = hasCenter ? selectedLocation.optDouble("latitude") : 12.8797;
        homeLongitude = hasCenter ? selectedLocation.optDouble("longitude") : 121.7740;
        pick = getIntent().getBooleanExtra("pick", false);
        // Explicit start extras override the home center; if they are invalid, the check below
        // falls back to the home center.
        double latitude = getIntent().getDoubleExtra("latitude", homeLatitude);
        double longitude = getIntent().getDoubleExtra("longitude", homeLongitude);
        destinationLatitude = getIntent().getDoubleExtra("destinationLatitude", Double.NaN);
        destinationLongitude = getIntent().getDoubleExtra("destinationLongitude", Double.NaN);
        if (!validCoordinates(latitude, longitude)) {
            latitude = homeLatitude;
            longitude = homeLongitude;
        }
        if (!validCoordinates(destinationLatitude, destinationLongitude)) {
            destinationLatitude = Double.NaN;
            destinationLongitude = Double.NaN;
        } else if (!pick && !getIntent().hasExtra("latitude")) {
            latitude = destinationLatitude;
            longitude = destinationLongitude;
        }
        // Saved state overrides every intent-derived value, so recreation, such as after a
        // rotation, keeps the last viewed center.
        if (saved != null) {
            latitude = saved.getDouble("mapLatitude", latitude);
            longitude = saved.getDouble("mapLongitude", longitude);
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Making the container focusable before its descendants, together with requestFocus at the
        // end of onCreate, keeps initial focus off the coordinate fields.
        content.setFocusableInTouchMode(true);
        content.setDescendantFocusability(android.view.ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        content.setBackgroundColor(Ui.BG);
        content.setPadding(dp(20), dp(16), dp(20), dp(24));
        ScrollView scroll = Ui.scroll(this, content);
        scroll.setBackgroundColor(Ui.BG);
        scroll.setClipToPadding(false);
        // Pads the scroll view by the system window insets and returns them unconsumed;
        // clipToPadding false lets content scroll under that padding.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        TextView title = label(pick ? "Choose delivery pin" : "Local service map", 28, INK);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        content.addView(title);
        Ui.gap(content, 6);
        content.addView(label(locationName + " · OpenStreetMap", 15, BLUE));
        Ui.gap(content, 12);
        content.addView(label(pick ? "Move the map under the blue pin, then save." : "Explore your selected local area. No live tracking or routing.", 15, Ui.MUTED));

        // Zoom 14 is used when some specific point is known (a configured center, an explicit
        // start or a valid destination); otherwise zoom 6 shows a wide view. TileMap clamps any
        // value to the range 6–17.
        int initialZoom = hasCenter || getIntent().hasExtra("latitude") || Double.isFinite(destinationLatitude) ? 14 : 6;
        map = new TileMap(latitude, longitude, saved == null ? initialZoom : saved.getInt("mapZoom", initialZoom));
        // The map takes 43% of the screen height in dp, clamped to 220–380. For example, 640dp
        // gives round(275.2)=275, while 1000dp gives 430, which is capped to 380.
        int mapHeight = Math.max(220, Math.min(380, Math.round(getResources().getConfiguration().screenHeightDp * 0.43f)));
        LinearLayout.LayoutParams mapLayout = new LinearLayout.LayoutParams(-1, dp(mapHeight));
        mapLayout.topMargin = dp(18);
        map.setBackground(Ui.bg(this, 0xffe0e9f0, 20));
        map.setClipToOutline(true);
        content.addView(map, mapLayout);
        TextView attribution = label("© OpenStreetMap contributors ↗", 14, BLUE);
        attribution.setMinHeight(dp(48));
        attribution.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        attribution.setContentDescription("OpenStreetMap contributors. Open map copyright and license.");
        attribution.setOnClickListener(ignored -> openLink("https://www.openstreetmap.org/copyright"));
        content.addView(attribution);
        content.addView(label(hasCenter
                ? "Centered on the configured service area."
                : "This area has no configured map center. Move and zoom the map, or enter coordinates below.", 14, Ui.MUTED));
        Ui.gap(content, 10);
        status = label("Map tiles load online. Previously viewed tiles may be cached.", 14, Ui.MUTED);
        content.addView(status);
        coordinates = label("", 15, INK);
        coordinates.setPadding(0, dp(14), 0, dp(10));
        content.addView(coordinates);

        LinearLayout zoom = new LinearLayout(this);
        zoom.addView(button("−", "Zoom out", () -> map.zoom(-1)), equal());
        zoom.addView(button("+", "Zoom in", () -> map.zoom(1)), equal());
        content.addView(zoom);
        LinearLayout navigation = new LinearLayout(this);
        navigation.addView(button("Area", "Center on selected service area", () -> map.center(homeLatitude, homeLongitude)), equal());
        navigation.addView(button("Retry", "Retry visible map tiles", () -> {
            // Retry also removes failed keys from memory, dropping any stale disk copy the failure
            // path cached for them. Clearing failed then lets the next draw call load again, since
            // load skips any key still in failed.
            for (String key : map.failed) map.memory.remove(key);
            map.failed.clear();
            status.setText("Retrying visible map tiles…");
            map.invalidate();
        }), equal());
        content.addView(navigation);
        Ui.gap(content, 18);
        LinearLayout search = Ui.card(content);
        latitudeField = coordinateField("Latitude");
        longitudeField = coordinateField("Longitude");
        // Locale.US forces a dot as the decimal separator, which is the format Double.parseDouble
        // in goToCoordinates accepts.
        latitudeField.setText(String.format(Locale.US, "%.6f", latitude));
        longitudeField.setText(String.format(Locale.US, "%.6f", longitude));
        addCoordinateInput(search, "Latitude", latitudeField);
        addCoordinateInput(search, "Longitude", longitudeField);
        search.addView(button("Go", "Center map at entered coordinates", this::goToCoordinates), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout bottom = new LinearLayout(this);
        bottom.addView(button("Back", "Close map", this::finish), equal());
        if (pick) {
            Button save = button("Save pin", "Save selected delivery coordinates", () -> {
                // The result is the live map center, which is the point under the pin tip, not the
                // text in the coordinate fields.
                setResult(RESULT_OK, new Intent()
                        .putExtra("latitude", map.latitude)
                        .putExtra("longitude", map.longitude));
                finish();
            });
            save.setTextColor(Ui.WHITE);
            save.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), Ui.bg(this, BLUE, 15), null));
            bottom.addView(save, equal());
        }
        content.addView(bottom);
        setContentView(scroll);
        content.requestFocus();
        scroll.requestApplyInsets();
        updateCoordinates();
    }
    private void openLink(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, url, Toast.LENGTH_LONG).show(); }
    }
    private boolean validCoordinates(double latitude, double longitude) {
        // Latitude stops at ±85, inside the Web Mercator limit of about ±85.05 where worldY stays
        // finite. NaN and infinities fail Double.isFinite.
        return Double.isFinite(latitude) && Double.isFinite(longitude) && latitude >= -85 && latitude <= 85 && longitude >= -180 && longitude <= 180;
    }
    private void goToCoordinates() {
        try {
            // Blank or malformed text makes parseDouble throw, and out-of-range values throw
            // deliberately, so both cases reach the same alert.
            double latitude = Double.parseDouble(latitudeField.getText().toString().trim());
            double longitude = Double.parseDouble(longitudeField.getText().toString().trim());
            if (!validCoordinates(latitude, longitude)) throw new NumberFormatException();
            map.center(latitude, longitude);
        } catch (NumberFormatException e) {
            Ui.alert(this, "Check coordinates", "Enter latitude −85 to 85 and longitude −180 to 180.");
        }
    }
    private EditText coordinateField(String hint) {
        EditText input = new EditText(this);
        input.setSingleLine(true); input.setHint(hint); input.setContentDescription(hint);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Ui.type(input, 16, INK, false); input.setHintTextColor(Ui.MUTED); input.setMinimumHeight(dp(56));
        input.setBackground(Ui.inputBackground(this));
        input.setPadding(dp(14), dp(14), dp(14), dp(14)); return input;
    }
    private void addCoordinateInput(LinearLayout parent, String label, EditText input) {
        TextView text = Ui.text(parent, label, 14, Ui.MUTED, true);
        // setLabelFor refers to the field by id, so each field needs a generated id before the
        // label can point to it.
        input.setId(View.generateViewId());
        text.setLabelFor(input.getId());
        Ui.gap(parent, 6); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2); layout.bottomMargin = dp(14); parent.addView(input, layout);
    }
    private void updateCoordinates() {
        // Called from the end of onCreate and from TileMap.center and zoom; the null checks cover
        // any call made before both views are assigned.
        if (coordinates != null && map != null) {
            coordinates.setText(String.format(Locale.US, "Center: %.6f, %.6f · Zoom %d", map.latitude, map.longitude, map.level));
            map.setContentDescription(String.format(Locale.US,
                    "Map centered at latitude %.6f longitude %.6f, zoom %d. Use coordinate fields to move the map.",
                    map.latitude, map.longitude, map.level));
        }
    }
    /**
     * Only text of 20sp or larger, which here is only the 28sp title, passes true as Ui.type's
     * last argument.
     */
    private TextView label(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); Ui.type(t, sp, color, sp >= 20); return t; }
    private Button button(String s, String description, Runnable r) {
        // Minimum width is set to zero so that the weighted layout alone decides button widths;
        // the 52dp minimum height keeps every button at least that tall.
        Button b = new Button(this); b.setText(s); b.setAllCaps(false); Ui.type(b, 15, BLUE, true); b.setPadding(dp(12), dp(12), dp(12), dp(12)); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(dp(52)); b.setMinimumHeight(dp(52));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x220068E8), Ui.bg(this, 0xffe8f1ff, 15), null));
        b.setContentDescription(description); b.setOnClickListener(v -> r.run()); return b;
    }
    /**
     * Zero width with weight 1 splits a row equally among its buttons, whatever their text width.
     */
    private LinearLayout.LayoutParams equal() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); p.setMargins(dp(3), dp(4), dp(3), dp(4)); return p; }
    /**
     * Converts dp to pixels. For example, 20dp at density 2.75 is round(55.0)=55 pixels.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Writes the keys that onCreate reads back when saved is non-null.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); if (map != null) { state.putDouble("mapLatitude", map.latitude); state.putDouble("mapLongitude", map.longitude); state.putInt("mapZoom", map.level); } }
    /**
     * Stops background tile work and frees bitmaps before the activity goes away.
     */
    @Override protected void onDestroy() { if (map != null) map.close(); super.onDestroy(); }

    /**
     * Reads destination, pick, status and dp from the enclosing activity. Its fields are touched
     * by the UI thread and by pool threads, which is why closed and visible are volatile and the
     * key sets are concurrent.
     */
    private final class TileMap extends View {
        /**
         * lastX and lastY hold the previous touch point; moved records whether the current gesture
         * became a drag.
         */
        double latitude, longitude; int level; float lastX, lastY; boolean moved; volatile boolean closed;
        /**
         * Tiles are drawn at 256dp, so they scale with screen density, and all world pixel math
         * uses this size.
         */
        final float tileSize = dp(256); final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * pending holds keys with a request queued or running; failed holds keys whose last load
         * threw.
         */
        final ExecutorService requests = Executors.newFixedThreadPool(2); final Set<String> pending = ConcurrentHashMap.newKeySet(), failed = ConcurrentHashMap.newKeySet();
        /**
         * visible is replaced as a whole on each draw, and workers read it to abandon tiles that
         * have scrolled off screen.
         */
        volatile Set<String> visible = Collections.emptySet(); final File tileDirectory = new File(getFilesDir(), "maps");
        /**
         * The memory cache holds 16 MiB counted in bitmap bytes. A 256×256 ARGB_8888 tile is
         * 262,144 bytes, so about 64 such tiles fit.
         */
        final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
            @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
        };
        /**
         * Clamps level to 6–17 and creates the disk cache directory when it is missing.
         */
        TileMap(double latitude, double longitude, int level) { super(MapActivity.this); this.latitude=latitude; this.longitude=longitude; this.level=Math.max(6, Math.min(17, level)); setBackgroundColor(Color.rgb(224,233,240)); setFocusable(true); setClickable(true); if (!tileDirectory.isDirectory()) tileDirectory.mkdirs(); }
        // Web Mercator projection between coordinates and pixels at the current zoom level.
        double worldX(double lon) { return (lon + 180) / 360 * (1 << level) * tileSize; }
        /**
         * Computes y as (0.5 − ln((1+s)/(1−s))/(4π)) × world size. Latitude 0 gives s=0, so y is
         * half the world height, for example 32 tiles down at zoom 6.
         */
        double worldY(double lat) { double s = Math.sin(Math.toRadians(lat)); return (0.5 - Math.log((1+s)/(1-s))/(4*Math.PI)) * (1 << level) * tileSize; }
        /**
         * Linear inverse of worldX. At zoom 6, one tile width is 360/64 = 5.625 degrees of
         * longitude.
         */
        double longitudeAt(double x) { return x / ((1 << level) * tileSize) * 360 - 180; }
        /**
         * Inverse of worldY through atan(sinh(n)); touch dragging uses it to turn a shifted pixel
         * row back into a latitude.
         */
        double latitudeAt(double y) { double n = Math.PI * (1 - 2 * y / ((1 << level) * tileSize)); return Math.toDegrees(Math.atan(Math.sinh(n))); }
        /**
         * Clamps instead of rejecting, so dragging past the edges stops at ±85 latitude and ±180
         * longitude.
         */
        void center(double lat, double lon) { latitude = Math.max(-85, Math.min(85, lat)); longitude = Math.max(-180, Math.min(180, lon)); updateCoordinates(); invalidate(); }
        /**
         * Changes only the level; the center coordinates stay fixed, so zooming keeps the same
         * point in the middle.
         */
        void zoom(int d) { level = Math.max(6, Math.min(17, level + d)); updateCoordinates(); invalidate(); }
        @Override protected void onDraw(Canvas c) {
            // Skips drawing before layout and after close.
            super.onDraw(c); if (getWidth()==0||getHeight()==0||closed) return;
            // left and top are the world pixel position of the view's top-left corner, chosen so
            // the center coordinate lands in the middle of the view.
            double left=worldX(longitude)-getWidth()/2.0, top=worldY(latitude)-getHeight()/2.0;
            // Subtracting 1 keeps an edge that falls exactly on a tile boundary from adding a
            // column. For example, left 0 and width 512 give columns 0 to floor(511/256)=1.
            int firstX=(int)Math.floor(left/tileSize), lastX=(int)Math.floor((left+getWidth()-1)/tileSize);
            int firstY=(int)Math.floor(top/tileSize), lastY=(int)Math.floor((top+getHeight()-1)/tileSize);
            // Tiles wrap horizontally; rows outside the world are skipped.
            int count=1<<level; Set<String> needed=new HashSet<>(); ArrayList<int[]> toLoad=new ArrayList<>();
            // (x % count + count) % count wraps negative columns into range; for example, x=−1 at
            // count 64 gives 63. Keys use the wrapped column, while drawing positions use the
            // unwrapped x.
            for(int x=firstX;x<=lastX;x++) for(int y=firstY;y<=lastY;y++) if(y>=0&&y<count){int tx=(x%count+count)%count;needed.add(level+"-"+tx+"-"+y);toLoad.add(new int[]{x,y,tx});}
            // visible is assigned before any load is queued, so workers check against the current
            // set.
            visible=needed;
            // Cache hits are scaled into a tileSize square. Misses draw an outline placeholder and
            // queue a load. The paint style is reset to FILL afterwards because the marker and pin
            // below draw filled shapes with the same paint.
            for(int[] tile:toLoad){String key=level+"-"+tile[2]+"-"+tile[1];float x=(float)(tile[0]*tileSize-left),y=(float)(tile[1]*tileSize-top);Bitmap bitmap=memory.get(key);if(bitmap!=null)c.drawBitmap(bitmap,null,new RectF(x,y,x+tileSize,y+tileSize),paint);else{paint.setColor(Color.rgb(206,217,227));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1);c.drawRect(x,y,x+tileSize,y+tileSize,paint);paint.setStyle(Paint.Style.FILL);load(key,level,tile[2],tile[1]);}}
            // The destination marker is projected with the same left/top offsets as the tiles, so
            // it moves with the map.
            if(Double.isFinite(destinationLatitude)) marker(c,destinationLatitude,destinationLongitude,BLUE,"D",left,top);
            if (pick) {
                // The pin's triangle tip sits exactly at the view center, which is the coordinate
                // that Save returns.
                float x=getWidth()/2f,y=getHeight()/2f;
                paint.setColor(BLUE);Path pin=new Path();pin.moveTo(x,y);pin.lineTo(x-dp(12),y-dp(21));pin.lineTo(x+dp(12),y-dp(21));pin.close();c.drawPath(pin,paint);c.drawCircle(x,y-dp(24),dp(15),paint);paint.setColor(Ui.WHITE);c.drawCircle(x,y-dp(24),dp(5),paint);
            }
        }
        /**
         * Draws a 15dp white ring under a 12dp colored disc. The text baseline is shifted 4dp down
         * to center it vertically, and bold is reset because the paint is shared.
         */
        void marker(Canvas c,double lat,double lon,int color,String text,double left,double top){float x=(float)(worldX(lon)-left),y=(float)(worldY(lat)-top);paint.setColor(Ui.WHITE);c.drawCircle(x,y,dp(15),paint);paint.setColor(color);c.drawCircle(x,y,dp(12),paint);paint.setColor(Ui.WHITE);paint.setTextSize(dp(12));paint.setTextAlign(Paint.Align.CENTER);paint.setFakeBoldText(true);c.drawText(text,x,y+dp(4),paint);paint.setFakeBoldText(false);}
        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                // Stops the ScrollView from intercepting the gesture, so vertical drags pan the
                // map instead of scrolling the page.
                case MotionEvent.ACTION_DOWN: lastX=e.getX(); lastY=e.getY(); moved=false; getParent().requestDisallowInterceptTouchEvent(true); return true;
                // Subtracting the finger delta makes the map follow the finger. For example, a
                // 256px drag to the right at zoom 6 with tileSize 256 moves the center 5.625°
                // west. Once any single move exceeds 2px, moved stays true for the rest of the
                // gesture.
                case MotionEvent.ACTION_MOVE: float x=e.getX()-lastX, y=e.getY()-lastY; moved |= Math.abs(x)+Math.abs(y)>2; center(latitudeAt(worldY(latitude)-y), longitudeAt(worldX(longitude)-x)); lastX=e.getX(); lastY=e.getY(); return true;
                // A touch with no drag counts as a click; both UP and CANCEL release the parent's
                // interception again.
                case MotionEvent.ACTION_UP: if(!moved)performClick(); getParent().requestDisallowInterceptTouchEvent(false); return true;
                case MotionEvent.ACTION_CANCEL: getParent().requestDisallowInterceptTouchEvent(false); return true;
            } return true;
        }
        /**
         * Returns true so a click counts as handled even though no click listener is set.
         */
        @Override public boolean performClick(){super.performClick();return true;}
        /**
         * pending.add fails for a key already queued, so each tile has at most one request at a
         * time. The worker checks visible again because the map may have moved while it waited. A
         * null result is not marked failed, so a later draw can queue the tile again. Any
         * exception marks the key failed, shows whatever disk copy decodes, and updates the status
         * only if the tile is still visible. finally always clears pending.
         */
        void load(String key,int z,int x,int y){if(!closed&&!failed.contains(key)&&pending.add(key))requests.execute(()->{try{if(closed||!visible.contains(key))return;Bitmap bitmap=cachedOrDownload(key,z,x,y);if(bitmap!=null&&!closed){memory.put(key,bitmap);postInvalidate();}}catch(Exception e){failed.add(key);File file=new File(tileDirectory,key+".png");Bitmap bitmap=BitmapFactory.decodeFile(file.getAbsolutePath());if(bitmap!=null&&!closed){memory.put(key,bitmap);postInvalidate();}runOnUiThread(()->{if(!closed&&visible.contains(key))status.setText("Map tiles unavailable. Cached tiles may remain visible. Check internet, then Retry.");});}finally{pending.remove(key);}});}
        // Serves a fresh cached tile, otherwise revalidates or downloads it and stores it with its cache headers.
        Bitmap cachedOrDownload(String key,int z,int x,int y) throws Exception{File tile=new File(tileDirectory,key+".png");File metadataFile=new File(tileDirectory,key+".properties");Properties metadata=new Properties();if(metadataFile.isFile())try(InputStream in=new FileInputStream(metadataFile)){metadata.load(in);}long freshUntil;try{freshUntil=Long.parseLong(metadata.getProperty("freshUntil",Long.toString(tile.lastModified()+WEEK)));}catch(NumberFormatException e){freshUntil=tile.lastModified()+WEEK;}if(tile.isFile()&&freshUntil>System.currentTimeMillis()){Bitmap cachedBitmap=BitmapFactory.decodeFile(tile.getAbsolutePath());if(cachedBitmap!=null)return cachedBitmap;}if(closed||!visible.contains(key))return null;HttpURLConnection connection=(HttpURLConnection)new URL("https://tile.openstreetmap.org/"+z+"/"+x+"/"+y+".png").openConnection();connection.setRequestProperty("User-Agent","GarveZa/0.25.0 ("+getPackageName()+"; https://www.shop.example)");connection.setConnectTimeout(10000);connection.setReadTimeout(10000);if(tile.isFile()){if(metadata.containsKey("etag"))connection.setRequestProperty("If-None-Match",metadata.getProperty("etag"));if(metadata.containsKey("lastModified"))connection.setRequestProperty("If-Modified-Since",metadata.getProperty("lastModified"));}try{int responseCode=connection.getResponseCode();if(responseCode!=HttpURLConnection.HTTP_OK&&responseCode!=HttpURLConnection.HTTP_NOT_MODIFIED)throw new IOException("Map unavailable: "+responseCode);Bitmap bitmap;if(responseCode==HttpURLConnection.HTTP_NOT_MODIFIED)bitmap=BitmapFactory.decodeFile(tile.getAbsolutePath());else try(InputStream in=connection.getInputStream()){bitmap=BitmapFactory.decodeStream(in);}if(bitmap==null)throw new IOException("Invalid map tile");String cacheControl=connection.getHeaderField("Cache-Control");long expires=connection.getHeaderFieldDate("Expires",0);Matcher ageMatcher=Pattern.compile("(?:^|,)\\s*max-age=(\\d+)",Pattern.CASE_INSENSITIVE).matcher(cacheControl==null?"":cacheControl);if(ageMatcher.find())expires=System.currentTimeMillis()+Long.parseLong(ageMatcher.group(1))*1000L;if(expires==0)expires=System.currentTimeMillis()+WEEK;if(cacheControl!=null&&cacheControl.toLowerCase(Locale.ROOT).contains("no-cache"))expires=System.currentTimeMillis();if(cacheControl==null||!cacheControl.toLowerCase(Locale.ROOT).contains("no-store")){if(responseCode==HttpURLConnection.HTTP_OK)try(FileOutputStream out=new FileOutputStream(tile)){bitmap.compress(Bitmap.CompressFormat.PNG,100,out);}metadata.setProperty("freshUntil",Long.toString(expires));if(connection.getHeaderField("ETag")!=null)metadata.setProperty("etag",connection.getHeaderField("ETag"));if(connection.getHeaderField("Last-Modified")!=null)metadata.setProperty("lastModified",connection.getHeaderField("Last-Modified"));try(FileOutputStream out=new FileOutputStream(metadataFile)){metadata.store(out,"Visible OpenStreetMap tile cache");}}runOnUiThread(()->{if(!closed&&failed.isEmpty())status.setText("OpenStreetMap · Online tiles with local cache · No live tracking");});return bitmap;}finally{connection.disconnect();}}
        /**
         * Sets closed first so workers stop at their next check, then empties visible, interrupts
         * the pool's threads through shutdownNow and evicts every cached bitmap.
         */
        void close(){closed=true;visible=Collections.emptySet();requests.shutdownNow();memory.evictAll();}
    }
}
