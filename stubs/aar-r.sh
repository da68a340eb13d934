# R classes for the AARs whose resources are used from code (a classes.jar has none); the ids are made up.
n=0
for p in camera-view:androidx.camera.view core:androidx.core lifecycle-runtime:androidx.lifecycle.runtime; do
  pkg=${p#*:}; d=generated-sources/r/$(echo $pkg | tr . /); n=$((n + 1)); mkdir -p $d
  awk -v pkg=$pkg -v base=$((0x7f000000 + n * 0x10000)) '
    { v = $1 == "int" && $2 != "styleable" ? sprintf("0x%x", base + NR) : substr($0, index($0, $4))
      t[$2] = t[$2] sprintf("\n        public static %s %s = %s;", $1, $3, v) }
    END { printf "package %s;\npublic final class R {\n", pkg
      for (k in t) printf "    public static final class %s {%s\n    }\n", k, t[k]
      print "}" }' aar/${p%%:*}-[0-9]*/R.txt > $d/R.java
done
