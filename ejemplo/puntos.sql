INSERT INTO punto_control VALUES (-12.0464, -77.0428, 'Plaza Mayor'), (-12.1219, -77.0297, 'Parque Kennedy');
