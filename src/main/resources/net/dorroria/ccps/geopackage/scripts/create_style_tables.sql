-- Style package $tableName$: rules, styles per rule, and images the styles use.
CREATE TABLE IF NOT EXISTS $tableName$_style_rules (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  ordinal_pos INTEGER,
  min_scale_denom DOUBLE,
  max_scale_denom DOUBLE,
  is_else INTEGER DEFAULT 0,
  rule_type INTEGER DEFAULT 0)
/
CREATE TABLE IF NOT EXISTS $tableName$_style_images (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  path TEXT,
  data BLOB)
/
CREATE TABLE IF NOT EXISTS $tableName$_styles (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  ordinal_pos INTEGER,
  rule_id INTEGER NOT NULL,
  stroke_colour TEXT,
  stroke_weight DOUBLE,
  stroke_opacity DOUBLE,
  stroke_join TEXT,
  stroke_cap TEXT,
  dash_pattern TEXT,
  line_pattern INTEGER,
  fill_colour TEXT,
  fill_opacity DOUBLE,
  fill_pattern INTEGER,
  text_colour TEXT,
  text_opacity DOUBLE,
  font_family TEXT,
  font_size INTEGER,
  label_expr TEXT,
  image INTEGER,
  image_opacity DOUBLE,
  image_scale DOUBLE,
  delta_x DOUBLE,
  delta_y DOUBLE,
  horiz_align TEXT,
  vert_align TEXT,
  halo_colour TEXT,
  halo_radius DOUBLE,
  wrap_width DOUBLE,
  text_transform TEXT,
  text_placement TEXT,
  text_spacing DOUBLE)
/
