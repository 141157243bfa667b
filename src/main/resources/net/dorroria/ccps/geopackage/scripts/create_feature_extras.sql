-- Simplified geometries of one feature table, one row per feature and scale band.
-- The geometry column is added afterwards with gpkgAddGeometryColumn.
CREATE TABLE IF NOT EXISTS "$FEATURE_TABLENAME$_geometries" (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  feature_id INTEGER NOT NULL,
  min_scale_denom DOUBLE NOT NULL,
  max_scale_denom DOUBLE NOT NULL)
/
CREATE INDEX IF NOT EXISTS "$FEATURE_TABLENAME$_geometries_feature_id" ON "$FEATURE_TABLENAME$_geometries" (feature_id)
/
-- The geometries table is not a layer of its own: keep it out of gpkg_contents, where
-- gpkgAddGeometryColumn registers it.
CREATE TRIGGER IF NOT EXISTS "$FEATURE_TABLENAME$_geometries_contents" AFTER INSERT ON gpkg_contents
FOR EACH ROW WHEN NEW.table_name = '$FEATURE_TABLENAME$_geometries'
BEGIN
  DELETE FROM gpkg_contents WHERE table_name = NEW.table_name;
END
/
