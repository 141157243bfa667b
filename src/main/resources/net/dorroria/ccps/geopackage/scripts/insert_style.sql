-- One style row for a rule; the last bind is the rule id again, so a rule's style is stored once.
INSERT INTO $tableName$_styles (ordinal_pos, rule_id,
  stroke_colour, stroke_weight, stroke_opacity, stroke_join, stroke_cap, dash_pattern, line_pattern,
  fill_colour, fill_opacity, fill_pattern,
  text_colour, text_opacity, font_family, font_size,
  label_expr, image, image_opacity, image_scale,
  delta_x, delta_y, horiz_align, vert_align,
  halo_colour, halo_radius, wrap_width,
  text_transform, text_placement, text_spacing)
SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?
WHERE NOT EXISTS (SELECT 1 FROM $tableName$_styles WHERE rule_id = ?)
/
