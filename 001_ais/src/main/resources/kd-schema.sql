CREATE TABLE t_ais_portal_form (fid VARCHAR(64) PRIMARY KEY, fFormNumber VARCHAR(100));
