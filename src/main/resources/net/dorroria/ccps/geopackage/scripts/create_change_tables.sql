-- Change tracking tables, run once per GeoPackage (RevisionsDAO.init).
-- A revision with two parents (a sync merge) has one row per parent.
CREATE TABLE IF NOT EXISTS gpkg_revisions (
  revision_uuid TEXT NOT NULL,
  parent_revision_uuid TEXT,
  CONSTRAINT gpkg_revisions_uk UNIQUE (revision_uuid, parent_revision_uuid))
/
CREATE TABLE IF NOT EXISTS gpkg_change_log (
  change_id INTEGER PRIMARY KEY AUTOINCREMENT,
  table_name TEXT NOT NULL,
  feature_uuid TEXT NOT NULL,
  change_type TEXT NOT NULL,
  change_date TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now')),
  revision_uuid TEXT)
/
CREATE TABLE IF NOT EXISTS gpkg_change_historic_values (
  change_id INTEGER NOT NULL,
  attribute_id TEXT NOT NULL,
  historic_value TEXT)
/
CREATE TABLE IF NOT EXISTS gpkg_feature_uuids (
  table_name TEXT NOT NULL,
  column_name TEXT NOT NULL,
  feature_id INTEGER NOT NULL,
  feature_uuid TEXT NOT NULL,
  CONSTRAINT gpkg_feature_uuids_uk UNIQUE (table_name, column_name, feature_id))
/
-- A local change without a revision joins the newest leaf revision if that revision already
-- holds changes; otherwise (the root, or a merge made by a sync) a new child revision is opened.
CREATE TRIGGER IF NOT EXISTS gpkg_change_log_revision AFTER INSERT ON gpkg_change_log
FOR EACH ROW WHEN NEW.revision_uuid IS NULL
BEGIN
  INSERT INTO gpkg_revisions (revision_uuid, parent_revision_uuid)
    SELECT lower(hex(randomblob(4)) || '-' || hex(randomblob(2)) || '-' || hex(randomblob(2)) || '-' || hex(randomblob(2)) || '-' || hex(randomblob(6))), leaf.revision_uuid
    FROM (SELECT r.revision_uuid FROM gpkg_revisions r WHERE NOT EXISTS (SELECT 0 FROM gpkg_revisions c WHERE c.parent_revision_uuid = r.revision_uuid) ORDER BY r.rowid DESC LIMIT 1) leaf
    WHERE NOT EXISTS (SELECT 0 FROM gpkg_change_log l WHERE l.revision_uuid = leaf.revision_uuid);
  UPDATE gpkg_change_log SET revision_uuid = (SELECT r.revision_uuid FROM gpkg_revisions r WHERE NOT EXISTS (SELECT 0 FROM gpkg_revisions c WHERE c.parent_revision_uuid = r.revision_uuid) ORDER BY r.rowid DESC LIMIT 1)
    WHERE change_id = NEW.change_id;
END
/
-- GeoPackage 1.0's row_id_value triggers on gpkg_metadata_reference (SpatiaLite's gpkgCreateBaseTables still makes
-- them) select rowid from a subquery, which current SQLite rejects ("no such column: rowid") on every insert;
-- GeoPackage 1.2 removed them (OGC geopackage issue 228).
DROP TRIGGER IF EXISTS gpkg_metadata_reference_row_id_value_insert
/
DROP TRIGGER IF EXISTS gpkg_metadata_reference_row_id_value_update
